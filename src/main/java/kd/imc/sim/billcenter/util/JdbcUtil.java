/*
 * Opens JDBC connections to an external database and provides the bind and close steps used around
 * them. A connection can come from an explicit driver, URL and credentials, from a configuration
 * object with driver_name, db_address, db_username and db_password fields, or from a system code.
 * A system code is first resolved to such a configuration through BillCenterOrgMappingService.
 * Every path loads the driver class by name before calling DriverManager, and the caller owns the
 * returned connection. Callers open a connection, bind parameters with fillStatement, execute,
 * then release everything with close.
 */
package kd.imc.sim.billcenter.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.ParameterSetter;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

/**
 * jdbc工具类
 */
public class JdbcUtil {

    private static final Log logger = LogFactory.getLog(JdbcUtil.class);


    /**
     * Class.forName loads the driver class so that it can register with DriverManager. A missing
     * class raises ClassNotFoundException and a failed connect raises SQLException, and both reach
     * the caller through the Exception clause.
     */
    public static Connection getConnection(String driverName, String dbAddress, String dbUserName, String dbPassword) throws Exception {

        // 注册驱动
        Class.forName(driverName);
        // 获取连接
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);
        return connection;
    }

    /**
     * 获取 connection
     *
     * @param frontSystemObject 前置系统配置
     */
    public static Connection getConnection(DynamicObject frontSystemObject) throws Exception {
        // 1、注册驱动
        String driverName = frontSystemObject.getString("driver_name");
        // A null or blank driver_name fails here, before any connection attempt is made.
        Class.forName(driverName);
        // 2、参数信息
        String dbAddress = frontSystemObject.getString("db_address");
        String dbUserName = frontSystemObject.getString("db_username");
        String dbPassword = frontSystemObject.getString("db_password");
        // 3、获取连接
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);
        return connection;
    }

    /**
     * 获取 connection
     *
     * @param systemCode 前置系统编码
     */
    public static Connection getConnection(String systemCode) throws Exception {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter = new QFilter("number", "=", systemCode);
        // Looks up the configuration whose number equals systemCode. When none matches, a
        // KDBizException naming the code is thrown before any driver is loaded.
        DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
        if (frontSystemObject == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”无法获取到对应的系统参数配置。", "JdbcUtil_0", "imc-sim-service", new Object[0]),systemCode));
        }
        // 1、注册驱动
        String driverName = frontSystemObject.getString("driver_name");
        Class.forName(driverName);
        // 2、参数信息
        String dbAddress = frontSystemObject.getString("db_address");
        String dbUserName = frontSystemObject.getString("db_username");
        String dbPassword = frontSystemObject.getString("db_password");
        // 3、获取连接
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);
        return connection;
    }

    /**
     * 填充SQL语句占位符
     */
    public static void fillStatement(PreparedStatement stmt, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC placeholders are 1-based, so element i binds to index i + 1. For example,
                // params {a, b} put a into the first ? and b into the second. A null array binds
                // nothing.
                ParameterSetter.set(stmt, params[i], i + 1);
            }
        }
    }

    /**
     * 资源释放;释放的顺序和创建的顺序正好相反。
     */
    public static void close(ResultSet resultSet, Statement statement, Connection connection) {
        // Each resource is closed in its own try block and null ones are skipped. A failure on one
        // is only logged, so it never stops the later closes and never reaches the caller.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
                logger.error("关闭结果集流出现异常:{}", e.getMessage());
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                logger.error("关闭预编码处理的流出现异常:{}", e.getMessage());
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                logger.error("关闭连接处理流出现异常:{}", e.getMessage());
            }
        }
    }
}
