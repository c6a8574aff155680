package context.events;

import context.IMessagePacker;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.aspectj.lang.JoinPoint;

/**
 * An event representing a SQL query.
 */

public class SQLEvent extends StringEvent {

    private String database;
    private String function;

    public SQLEvent(JoinPoint joinPoint, String sql) {
        super(joinPoint, "Sql_Query", sql);
        try {
            Connection con = null;
            // We could be invoking the query directly, or invoking from the PreparedStatement obtained
            // from a connection.
            if (joinPoint.getTarget() instanceof Connection) {
                con = (Connection) joinPoint.getTarget();
            } else if (joinPoint.getTarget() instanceof Statement) {
                con = ((Statement)(joinPoint.getTarget())).getConnection();
            }
            if (con != null) {
                String prodName = con.getMetaData().getDatabaseProductName();
                Database db = Database.fromString(prodName);
                // Unrecognised products keep their raw product name.
                if (db == Database.DB_OTHER) {
                    database = "database="+prodName;
                } else {
                    database = "database="+db.toString();
                }
                //Little tweak in signature to only pass function name in second element of array list.
                function = joinPointSignature.substring(joinPointSignature.indexOf(' ')+1);
            } else {
                debug("Failed to get Connection from: " + joinPoint.getThis());
            }
        } catch (SQLException |IndexOutOfBoundsException e) {
            // Failure leaves database and function null; the event is still created and sent.
            debug("Failed to detect database: " + e.getMessage());
        }
    }


    public void sendtoScanner(IMessagePacker packer) {
        packer.addEventLabel(eventLabel);
        packer.addStringData(string);
        packer.addFileNameAndLineNumber(srcLocation);
        // Always two elements, database then function, sent after the location.
        packer.addArrayData(Arrays.asList(database, function));
        packer.addEndIdentifier();
    }

}
