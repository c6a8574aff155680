/*
 * Reports SQL text passed to JDBC, before it is executed, prepared, batched or set on a RowSet, as
 * an SQLEvent to WebAppContext. Pointcuts are grouped by what follows the SQL string: nothing, one
 * int, two or three ints, an int array or a String array. The + after Statement, Connection and
 * RowSet matches calls made through any subtype. Every advice binds the SQL string, drops the rest
 * and calls acuExecuteSQL, which sends only while WebAppContext.shouldProcessHooks() holds, and
 * aspectOf returns a singleton made when the class initialises.
 */
package aspects;

import context.WebAppContext;
import context.events.SQLEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * AspectJ pointcuts & aspects for SQL queries and execution, hooked at JDBC level.
 */
@Aspect
public class SQLAspect {

	// ################ SQL pointcuts
	
    // Statement.execute* & Co
        // query
        @Pointcut(
        		  value = "(" +
        		          "(call(java.sql.ResultSet java.sql.Statement+.executeQuery(java.lang.String))" +
                          " || (call(void java.sql.Statement+.addBatch(java.lang.String))" +
                          " || (call(boolean java.sql.Statement+.execute(java.lang.String))" +
                          	" || (call(int java.sql.Statement+.executeUpdate(java.lang.String))" +
                          	" || (call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String))" + 
                          	" || (call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String))" +
                          	" || call(void javax.sql.RowSet+.setCommand(java.lang.String))" +
                          	" ))))))" +
                          " && args(sql)" +  
                          ")",
                  argNames ="sql" )
        void callExecSQL(String sql){}; 
        /**
         * For a prepared statement the SQL is seen once, at prepareStatement or prepareCall. A
         * later no-argument executeQuery() or execute() takes no String, so it matches none of
         * these pointcuts.
         */
        @Before(value = "callExecSQL(sql)", argNames = "sql")
        public void beforeExecSQL(String sql, JoinPoint jp){        	
        	// addBatch strings are reported one by one as they are added, not when the batch is
        	// executed.
        	acuExecuteSQL(jp, sql);
        }
        
        // query + int
        @Pointcut(
        		  value = "(" +
        		          "(call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int))" + 
                          " || (call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int))" +
                          " || (call(int java.sql.Statement+.executeUpdate(java.lang.String, int))" +
                          	" || call(boolean java.sql.Statement+.execute(java.lang.String, int))" +  
                          " )))" +
                          " && args(sql, p1)" +  
                          ")",
                  argNames ="sql,p1" )
        void callExecSQLInt(String sql, int p1){}; 
        /**
         * The trailing int is bound only to fit the signatures, and only the SQL reaches
         * acuExecuteSQL.
         */
        @Before(value = "callExecSQLInt(sql, p1)", argNames = "sql,p1")
        public void beforeExecSQLInt(String sql, int p1, JoinPoint jp){        	
        	// So execute("DELETE FROM t", 1) is reported simply as "DELETE FROM t".
        	acuExecuteSQL(jp, sql);
        }
        
        // query + int + int
        @Pointcut(
        		  value = "(" +
        			  "(call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int, int))" + 
					  " || call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int, int))" + 
			  		" )" +   		        		  
                          " && args(sql, p1, p2)" +  
                          ")",
                  argNames ="sql,p1,p2" )
        void callExecSQLIntInt(String sql, int p1, int p2){}; 
        /**
         * In JDBC the two ints are the result-set type and concurrency. Neither is reported.
         */
        @Before(value = "callExecSQLIntInt(sql, p1, p2)", argNames = "sql,p1,p2")
        public void beforeExecSQLIntInt(String sql, int p1, int p2, JoinPoint jp){        	
        	acuExecuteSQL(jp, sql);
        }
        

        // query + int + int + int
        @Pointcut(
        		  value = "(" +
        			  "(call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int, int, int))" + 
					  " || call(java.sql.CallableStatement java.sql.Connection+.prepareCall(java.lang.String, int, int, int))" + 
			  		" )" +   		        		  
					" && args(sql, p1, p2, p3)" +  
                          ")",
                  argNames ="sql,p1,p2,p3" )
        void callExecSQLIntIntInt(String sql, int p1, int p2, int p3){}; 
        /**
         * The third int is the result-set holdability, and it is dropped like the other two.
         */
        @Before(value = "callExecSQLIntIntInt(sql, p1, p2, p3)", argNames = "sql,p1,p2,p3")
        public void beforeExecSQLIntIntInt(String sql, int p1, int p2, int p3, JoinPoint jp){        	
        	acuExecuteSQL(jp, sql);
        }
        	
            
        // query + int[]
        @Pointcut(
        		  value = "(" +
        		          "(call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, int[]))" + 
                          " || (call(int java.sql.Statement+.executeUpdate(java.lang.String, int[]))" +
                          	" || call(boolean java.sql.Statement+.execute(java.lang.String, int[]))" +  
                          " ))" +
                          " && args(sql, p1)" +  
                          ")",
                  argNames ="sql,p1" )
        void callExecSQLIntArray(String sql, int[] p1){}; 
        /**
         * The int array gives generated-key column indexes in JDBC, and only the SQL is passed on.
         */
        @Before(value = "callExecSQLIntArray(sql, p1)", argNames = "sql,p1")
        public void beforeExecSQLIntArray(String sql, int[] p1, JoinPoint jp){        	
        	acuExecuteSQL(jp, sql);
        }

        // query + String[]
        @Pointcut(
        		  value = "(" +
        		          "(call(java.sql.PreparedStatement java.sql.Connection+.prepareStatement(java.lang.String, java.lang.String[]))" + 
                          " || (call(int java.sql.Statement+.executeUpdate(java.lang.String, java.lang.String[]))" +
                          	" || call(boolean java.sql.Statement+.execute(java.lang.String, java.lang.String[]))" +  
                          " ))" +
                          " && args(sql, p1)" +  
                          ")",
                  argNames ="sql,p1" )
        void callExecSQLStringArray(String sql, String[] p1){}; 
        /**
         * The String array gives generated-key column names, and only the SQL is passed on.
         */
        @Before(value = "callExecSQLStringArray(sql, p1)", argNames = "sql,p1")
        public void beforeExecSQLStringArray(String sql, String[] p1, JoinPoint jp){        	
        	acuExecuteSQL(jp, sql);
        }

    // ################ SQL pointcuts actions

    public void acuExecuteSQL(final JoinPoint jp, final String sql) {    	    	
    	// With hooks off, no SQLEvent is built and the JDBC call goes ahead after just this check.
    	if (WebAppContext.shouldProcessHooks()) {
    		final SQLEvent evt = new SQLEvent(jp, sql);    	
    		// The debug line appears only when send reports that the event went out.
    		if (WebAppContext.send(evt)){
    			debug(" -> sent "+evt);
    		}
    	}
    }

    private static void debug(final String msg){
        // The prefix marks these messages as coming from this aspect in WebAppContext's debug
        // output.
        WebAppContext.debug("SQLAspect: "+msg);
    }	
    
    /**
     * Stores the error, if any, from creating the singleton, so that aspectOf can attach it as the
     * cause.
     */
    private static Throwable ajc$initFailureCause;
    /**
     * Set once by the static initialiser and then returned by every aspectOf call. It stays null
     * if creation failed.
     */
    public static SQLAspect ajc$perSingletonInstance;
        
    
	static {
        try {
            // Catching Throwable keeps class initialisation from failing, and the error is stored
            // instead.
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    public static SQLAspect aspectOf(){
        // With no instance, this throws NoAspectBoundException carrying the stored failure.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("aspects_SQLAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect()
    {
        // Reports whether the singleton exists without throwing.
        if (ajc$perSingletonInstance != null)
            return true;
        else
            return false;
    }

    private static void ajc$postClinit()
    {
        // Runs once, from the static initialiser, and the instance it creates is what every advice
        // runs on.
        ajc$perSingletonInstance = (new SQLAspect());
    }
    
    
}
