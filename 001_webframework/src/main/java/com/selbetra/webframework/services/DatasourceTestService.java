/*
 * Checks the shared datasource by opening one connection and writing an HTML page with the
 * database product name and version numbers. ServiceRouter hands in the accessories, whose
 * datasource() returns the static datasource looked up in init. A null datasource and an
 * SQLException both end in "DB Connection Failed".
 */
package com.selbetra.webframework.services;

import com.selbetra.webframework.servicehandler.Service2;
import com.selbetra.webframework.servicehandler.ServiceSharedAccessories;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class DatasourceTestService implements Service2 {
    public DatasourceTestService() {
    }

    public void service(ServiceSharedAccessories sharedAccessories, HttpServletRequest request,
                        HttpServletResponse response) throws Exception {

        DataSource dataSource = sharedAccessories.datasource();
        Connection conn = null;
        String dbConnectionMsg = "DB Connection Failed";
        if (dataSource != null) {
            try {
                conn = dataSource.getConnection();
                dbConnectionMsg = "DB Connection Passed";
                DatabaseMetaData metaData = conn.getMetaData();
                dbConnectionMsg += printDBMetaData(metaData);

                conn.close();
                // Nulled after the close so the finally block does not close the same connection a
                // second time.
                conn = null;

            } catch (java.sql.SQLException e) {
                dbConnectionMsg = "DB Connection Failed";
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    // Runs only when getMetaData or printDBMetaData failed after the connection
                    // opened; an SQLException from this close propagates out of service.
                    conn.close();
                }
            }
        }
        OutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        out.write((
                          "<html><head><title>qsolved Test</title></head><body><div>This is a test response !!!. <br/> DB : " + dbConnectionMsg +
                          "  </div></body></html>").getBytes());
        out.close();
    }

    /**
     * Builds text that is appended straight after "DB Connection Passed", for example " DB = X
     * Version = Y MajorVersion = 1 MinorVersion = 2".
     */
    private String printDBMetaData(DatabaseMetaData metaData) throws SQLException {
        String result = "";
        result += " DB = " + metaData.getDatabaseProductName();
        result += " Version = " + metaData.getDatabaseProductVersion();
        result += " MajorVersion = " + metaData.getDatabaseMajorVersion();
        result += " MinorVersion = " + metaData.getDatabaseMinorVersion();
        return result;
    }
}
