/*
 * Runs once at startup, ahead of other runners because of its highest precedence. A first argument
 * of "test" or "svc" performs a one-off action and exits. Otherwise it configures Flyway with the
 * datasource, the history table name and a migration folder chosen from the JDBC URL, then
 * migrates, baselining an existing schema first if needed. Afterwards it asks the Models bean to
 * generate models when the makeModels command is given, when running in dev, or when no models are
 * stored.
 */
package net.norvedor.cpress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.sql.DataSource;

import net.norvedor.cpress.service.OptionService;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

// 数据表创建，模型数据初始化
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CommandLineRunner implements org.springframework.boot.CommandLineRunner{

    @Value("${spring.datasource.url}")
    String jdbcUrl;

    @Value("${spring.flyway.baseline-on-migrate}")
    private Boolean baselineOnMigrate;

    @Value("${spring.flyway.table}")
    private String table;

    @Resource
    private DataSource dataSource;

    @Override
    public void run(String... args) throws Exception {
        // The "test" and "svc" commands end the JVM before any migration. Any other first argument
        // falls through to the normal startup path.
        if (args.length > 0) {
            switch (args[0]){
                case "test":
                    System.out.println("test");
                    System.exit(0);
                    return;
                // Needs at least three arguments. For example, "svc fooService doWork 5 true"
                // calls doWork on bean fooService with ["5", "true"]. Fewer arguments throw
                // ArrayIndexOutOfBoundsException.
                case "svc": // 调用service方法
                    String svcName = args[1];
                    String methodName = args[2];
                    String[] arr = Arrays.copyOfRange(args, 3, args.length);
                    runService(svcName, methodName, arr);
                    System.exit(0);
                    return;
            }
        }

        ClassicConfiguration configuration = new ClassicConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTable(table);
        // The migration folder follows the JDBC URL prefix. Any other database returns here and
        // skips both migration and model generation.
        if (jdbcUrl.startsWith("jdbc:mysql")){
            configuration.setLocationsAsStrings("db/mysql");
        }else if (jdbcUrl.startsWith("jdbc:sqlite")) {
            configuration.setLocationsAsStrings("db/sqlite");
        }else {
            return;
        }
        Flyway flyway = new Flyway(configuration);
        // A missing "option" table marks a fresh database, so every migration runs from scratch.
        if (!AppContext.getBean(OptionService.class).tableExist("option")){
            flyway.migrate();
        } else {
            // When enabled, an existing schema without Flyway's history table is baselined first,
            // because Flyway refuses to migrate a non-empty schema that lacks that table.
            if (baselineOnMigrate && !AppContext.getBean(OptionService.class).tableExist(configuration.getTable())){
                flyway.baseline();
            }
            flyway.migrate();
        }

        makeModels(args);
    }

    private void makeModels(String[] args) {
        // The "makeModels" argument regenerates models after migration and then exits.
        if (check(args)) {
            AppContext.getBean(Models.class).makeModels();
            System.exit(0);
            return;
        }
        List<?> models = AppContext.getBean(OptionService.class).getModels();

        // Without that command, models are regenerated on every dev start, and in other runs only
        // when none are stored yet.
        if (AppContext.getInstance().isDev()){
            AppContext.getBean(Models.class).makeModels();
        }else if (models.size() == 0){
            AppContext.getBean(Models.class).makeModels();
        }

    }

    private boolean check(String[] args) {
        return args.length > 0 && "makeModels".equals(args[0]);
    }

    /**
     * Invokes every public method of the named bean whose name matches, overloads included. Each
     * string is converted to int, double or boolean by parameter type, and other types get the raw
     * String. Bad numbers throw NumberFormatException, and any boolean text other than "true"
     * becomes false.
     */
    private void runService(String serviceName, String methodName, String[] args) {
        Object bean = AppContext.getBean(serviceName);
        Method[] methods = bean.getClass().getMethods();
        boolean run = false;
        for (Method method : methods) {
            if (method.getName().equals(methodName)){
                run = true;
                Class<?>[] parameterTypes = method.getParameterTypes();
                Object[] arrCall = new Object[parameterTypes.length];
                for (int i = 0; i < arrCall.length; i++) {
                    if (parameterTypes[i] == int.class || parameterTypes[i] == Integer.class) {
                        arrCall[i] = Integer.parseInt(String.valueOf(args[i]));
                    } else if (parameterTypes[i] == double.class || parameterTypes[i] == Double.class) {
                        arrCall[i] = Double.parseDouble(String.valueOf(args[i]));
                    } else if (parameterTypes[i] == boolean.class || parameterTypes[i] == Boolean.class) {
                        arrCall[i] = Boolean.parseBoolean(String.valueOf(args[i]));
                    } else {
                        arrCall[i] = args[i];
                    }
                }

                try {
                    method.invoke(bean, arrCall);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                    System.exit(1);
                }

            }
        }
        // Only reports the missing method; the caller still exits with status 0.
        if (!run){
            System.out.println(bean.getClass()+" miss method: "+ methodName);
        }
    }

}
