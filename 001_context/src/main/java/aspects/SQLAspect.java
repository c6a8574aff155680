package aspects;

import context.WebAppContext;
import context.events.SQLEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Statement+ and Connection+ also match calls made through driver or wrapper subtypes. Only the
 * SQL string reaches the event, and every flag, type, column or holdability argument is dropped.
 */
@Aspect
public class SQLAspect {

	// definition of a pointcut that match the signature of any String-based SQL execution or preparation call
	@Pointcut(value="((call(java.sql.ResultSet java.sql.Statement+.executeQuery(java.lang.String)) || (call(void java.sql.Statement+.addBatch(java.lang.String)) || (call(boolean java.sql.Statement+.execute(java.lang.String)) || (call(int java.sql.Statement+.executeUpdate(java.lang.String)) || (call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String)) || (call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String)))))))) && args(sql))", argNames="sql")
	void callExecSQL(String sql) { }
	
	/**
	 * Prepared statements are recorded when prepared, with their placeholders still in the text.
	 * Their no-argument execute calls are not matched and raise no second event.
	 */
	@Before(value="callExecSQL(sql)", argNames="sql")
    public void beforeExecSQL(String sql, JoinPoint joinPoint) {
        // For addBatch the event is raised when the statement is queued, not when executeBatch
        // later runs it.
        acuExecuteSQL(joinPoint, sql);
	}
	
	
	// definition of a pointcut that match the signature of any SQL execution or preparation call with an int flag
	@Pointcut(value="((call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int)) || (call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int)) || (call(int java.sql.Statement+.executeUpdate(java.lang.String, int)) || call(boolean java.sql.Statement+.execute(java.lang.String, int))))) && args(sql,p1))", argNames="sql,p1")
	void callExecSQLInt(String sql, int p1) { }
	
	/**
	 * The int argument does not change the event.
	 */
	@Before(value="callExecSQLInt(sql,p1)", argNames="sql,p1")
	public void beforeExecSQLInt(String sql, int p1, JoinPoint joinPoint) {
		acuExecuteSQL (joinPoint, sql);
	}
	
	
	// definition of a pointcut that match the signature of any prepareStatement()/prepareCall() call with result set type and concurrency
	@Pointcut(value ="((call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int, int)) || call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int, int))) && args(sql,p1,p2))", argNames = "sql,p1,p2")
	void callExecSQLIntInt(String sql, int p1, int p2) { }
	
	/**
	 * Result set type and concurrency are ignored.
	 */
	@Before(value = "callExecSQLIntInt(sql,p1,p2)", argNames = "sql,p1,p2")
	public void beforeExecSQLIntInt(String sql, int p1, int p2, JoinPoint joinPoint) {
		acuExecuteSQL(joinPoint, sql);
	}
	
	
	// definition of a pointcut that match the signature of any prepareStatement()/prepareCall() call with result set type, concurrency and holdability
	@Pointcut(value ="((call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int, int, int)) || call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int, int, int))) && args(sql,p1,p2, p3))", argNames = "sql,p1,p2,p3")
	void callExecSQLIntIntInt(String sql, int p1, int p2, int p3) { }
	
	@Before(value = "callExecSQLIntIntInt(sql,p1,p2,p3)", argNames = "sql,p1,p2,p3")
	public void beforeExecSQLIntIntInt(String sql, int p1, int p2, int p3, JoinPoint joinPoint) {
		acuExecuteSQL(joinPoint, sql);
	}
	
	
	// definition of a pointcut that match the signature of any SQL execution or preparation call with column indexes
	@Pointcut(value ="((call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int[])) || (call(int java.sql.Statement+.executeUpdate(java.lang.String, int[])) || call(boolean java.sql.Statement+.execute(java.lang.String, int[])))) && args(sql,p1))", argNames = "sql,p1")
	void callExecSQLIntArray(String sql, int[] p1) { }
	
	/**
	 * Column indexes only shape the generated keys returned and are ignored here.
	 */
	@Before(value = "callExecSQLIntArray(sql,p1)", argNames = "sql,p1")
    public void beforeExecSQLIntArray(String sql, int[] p1, JoinPoint joinPoint) {
		acuExecuteSQL(joinPoint, sql);
	}
	
	
	// definition of a pointcut that match the signature of any SQL execution or preparation call with column names
	@Pointcut(value ="((call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, java.lang.String[])) || (call(int java.sql.Statement+.executeUpdate(java.lang.String, java.lang.String[])) || call(boolean java.sql.Statement+.execute(java.lang.String, java.lang.String[])))) && args(sql,p1))", argNames = "sql,p1")
	void callExecSQLStringArray(String sql, String[] p1) { }
	
	/**
	 * Column names only shape the generated keys returned and are ignored here.
	 */
	@Before(value = "callExecSQLStringArray(sql,p1)", argNames = "sql,p1")
    public void beforeExecSQLStringArray (String sql, String[] p1, JoinPoint joinPoint) {
		acuExecuteSQL(joinPoint, sql);
	}
	
	/** 
	 *  This method is called for all events controlled by this aspect
     */
	public void acuExecuteSQL(JoinPoint joinPoint, String sql) {
	
		SQLEvent evt = new SQLEvent (joinPoint, sql);
		// Only events that add accepts are logged.
		if (WebAppContext.add(evt)) {
			debug(" -> added " + evt);
		}
	}
	
	
	private static void debug(String msg) {
		WebAppContext.debug("SQLAspect: " + msg);
	}
	
	


	
	/**
	 * DON'T EDIT  BELOW
	 */
	// ajc$initFailureCause and ajc$perSingletonInstance fields introduced by compiler
	private static Throwable ajc$initFailureCause;
	public static SQLAspect ajc$perSingletonInstance;
	
	static {
		// A construction failure is stored and later reported by aspectOf.
		try {
			postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}
	
	public static SQLAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException ("aspects_SQLAspect", ajc$initFailureCause);
		} else {
			return ajc$perSingletonInstance;
		}
	}
	
	public static boolean hasAspect() {
		if (ajc$perSingletonInstance != null) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void postClinit() {
		ajc$perSingletonInstance = new SQLAspect();
	}

}
