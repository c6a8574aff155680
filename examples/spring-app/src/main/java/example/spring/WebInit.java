/*
 * Boots Spring MVC without web.xml. The servlet container finds this initializer, which registers
 * a DispatcherServlet at "/" and loads AppConfig, which declares the controller bean, into the
 * root context.
 */
package example.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Starts Spring MVC with the request mappings in the root context.
 */
public class WebInit extends AbstractAnnotationConfigDispatcherServletInitializer {

    @Configuration
    @EnableWebMvc
    public static class AppConfig {
        @Bean
        public UserController userController() {
            return new UserController();
        }
    }

    @Override
    protected Class<?>[] getRootConfigClasses() {
        // The controller bean lives in the root context, so its mappings are found there.
        return new Class<?>[] {AppConfig.class};
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        // Null means the servlet has no configuration of its own and uses the root context.
        return null;
    }

    @Override
    protected String[] getServletMappings() {
        // "/" makes the dispatcher the app's default servlet, so /hello sits directly under the
        // app's context path.
        return new String[] {"/"};
    }
}
