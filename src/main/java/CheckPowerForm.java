import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * CheckPowerForm.java
 *
 * DESCRIPTION
 *
 * This program checks the validity of a ticket number. It requires a reference number
 * to be used to perform a lookup in the task table of the configured database. The result of
 * the lookup is printed as "retValue: true" or "retValue: false".
 *
 * Example command-line syntax:
 *
 * 1.) To check the validity of the refnum using the default config file in the same location.
 *     java -jar CheckPowerForm.jar refnum
 *
 * In the above example, the number specified in argument 1 or args[0] will be the reference number
 * used to perform the lookup in the database.
 *
 */
public class CheckPowerForm {
	//Database Configuration Parameter Name
	static final String confVersion = "Version";
	static final String confDBIpAddr = "DBIpAddr";
	static final String confDBName = "DBName";
	static final String confDBPortNo = "DBPortNo";
	static final String confDBUserName = "DBUserName";
	static final String confDBPasswd = "DBPasswd";
	
	//Default Configuration Parameter Values
	static String confVersionVal = "v1.00";
	static String confDBIpAddrVal = "192.168.0.220";
	static String confDBNameVal = "powerform-db1";
	static String confDBPortNoVal = "1433";
	static String confDBUserNameVal = "sa";
	static String confDBPasswdVal = "CHANGE_ME";
	
	//Local Variables
	static String prgConfFileName = "CheckPowerForm.conf";
	static File prgFile = null;
	static Properties prgProperties = null;
	static String prgVersion = "";
	static String refNum = "";
	static String retValue = "";
	
	//Database Configurations
	static String dbUrl = "jdbc:sqlserver://" + confDBIpAddrVal + ":" + confDBPortNoVal + ";" + "DatabaseName=" + confDBNameVal;
	static Connection dbConn = null;
	static Statement dbState = null;
	static ResultSet dbRslt = null;

    public static void main( String[] args ) {
    	
    	File configFile = new File(prgConfFileName);
    	prgProperties = new Properties();
    	
    	/* checking for existence of configuration file. if not found, create with default configs.
    	 */
    	if (!configFile.exists()) {
    		System.out.println("CheckPowerForm configuration file is missing.");
    		System.out.println("Creating default configuration...");
    		createConfigurationFile();
    		System.out.println("Creation of default configuration completed.");
    	}
    	/* reading configuration file.
    	 */
    	try (BufferedReader input = new BufferedReader( new FileReader(configFile) )) {
    	    String line = null;
    	    while (( line = input.readLine()) != null){
    	    	// A key is the text before the first '=', matched case-insensitively with no
    	    	// trimming. So "DBPortNo=1433" matches but "DBPortNo = 1433" does not. A line
    	    	// starting with '=' is skipped. If a key appears twice, the later line wins.
    	    	if (line!=null&&line.indexOf("=")>0){
                    if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confVersion))
                        prgVersion = line.substring(line.indexOf("=")+1).trim();
                    else if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confDBIpAddr))
                        confDBIpAddrVal = line.substring(line.indexOf("=")+1).trim();
                    else if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confDBName))
                        confDBNameVal = line.substring(line.indexOf("=")+1).trim();
                    else if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confDBPortNo))
                        confDBPortNoVal = line.substring(line.indexOf("=")+1).trim();
                    else if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confDBUserName))
                        confDBUserNameVal = line.substring(line.indexOf("=")+1).trim();
                    else if (line.substring(0,line.indexOf("=")).equalsIgnoreCase(confDBPasswd))
                        confDBPasswdVal = line.substring(line.indexOf("=")+1).trim();
                }
    	    }
    	}catch (IOException ex) {
    		ex.printStackTrace();
    	}
    	
    	/* checking version of configuration file. regenerate if version has changed.
    	 */
    	if (!confVersionVal.equalsIgnoreCase(prgVersion)) {
    		createConfigurationFile();
    		prgVersion = confVersionVal;
    	}
    	
    	// The config file is checked, created or rewritten before this point, even when no
    	// reference number is given.
    	if (args.length < 1) {
    		System.out.println( "CheckPowerForm ticketno" );
    		System.exit(0);
    	}
    	
    	/* create database connection.
    	 */
    	createDBConnection();
    	
    	/* get reference number from command line arguments.
    	 */
    	refNum = args[0];

    	retValue = "";
    	checkRefNum();
		
		// Spins until checkRefNum has set retValue. Every normal return from checkRefNum leaves it
		// as "true" or "false", so the loop ends at once.
		while(retValue.trim().length() == 0) {
			System.out.print("");
		}
		System.out.println("retValue: " + retValue);
	    
    }
    private static void checkRefNum(){
        String sql = "";
        ResultSet rs = null;
        try {
            sql = "SELECT *  FROM task " +
                    "WHERE TaskNumber=?";
            // The result set must be scrollable so that last() can move to the final row. getRow()
            // then gives the row count, or 0 when there are no rows.
            PreparedStatement ps = dbConn.prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, refNum);
            rs = ps.executeQuery();
            rs.last();
            if (rs.getRow() > 0){
                retValue = "true";
            }else{
                retValue = "false";
            }
        }catch (SQLException e){
            // Any database error reports the reference number as not valid.
            retValue = "false";
        }
    }
    public static void createDBConnection(){
    	dbState = null;
    	dbConn = null;
    	// The URL is rebuilt here because the static field was built from the defaults before the
    	// config file was read.
    	dbUrl = "jdbc:sqlserver://" + confDBIpAddrVal + ":" + confDBPortNoVal + ";" + "DatabaseName=" + confDBNameVal;
    	try {
    		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
    		dbConn = DriverManager.getConnection(dbUrl, confDBUserNameVal, confDBPasswdVal);
    		dbState = dbConn.createStatement
                (ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
    	} catch (Exception e) {
    		// On failure this prints false and ends the program, as there is no connection to check with.
    		System.out.println("retValue: false");
    		System.exit(1);
    	}
    }
    private static void createConfigurationFile() {
    	FileOutputStream fos;
    	try {
    		fos = new FileOutputStream(prgConfFileName);
    		// Storing the empty Properties writes only the header comment and a timestamp line.
    		// The key=value lines are appended after it, in the format that main parses.
    		prgProperties.store(fos, "CheckPowerForm Configuration");
    		fos.close();
    		
    		// The true flag opens the file in append mode, so the header written just above is
    		// kept.
    		PrintWriter outputFile = new PrintWriter(new BufferedWriter(new FileWriter(prgConfFileName, true)));
    		//Version; Application Version Parameter
    		outputFile.println(confVersion + "=" + confVersionVal);
    		
    		//DBIpAddr; Database Server IP Address
    		outputFile.println(confDBIpAddr + "=" + confDBIpAddrVal);
    		
    		//DBName; Database Name
    		outputFile.println(confDBName + "=" + confDBNameVal);
    		
    		//DBPortNo; Database Port Number
    		outputFile.println(confDBPortNo + "=" + confDBPortNoVal);
    		
    		//DBUserName; Database User Name
    		outputFile.println(confDBUserName + "=" + confDBUserNameVal);
    		
    		//DBPasswd; Database Password
    		outputFile.println(confDBPasswd + "=" + confDBPasswdVal);
    		
    		outputFile.close();
    	} catch (IOException e) {
    		System.out.println("ERROR Creating Configuration file.");
    		e.printStackTrace();
    	}
		
	}
}
