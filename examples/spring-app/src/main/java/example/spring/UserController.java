/*
 * Spring controller with three GET endpoints. /hello reads a request parameter and checks a file,
 * and the other two take a Long or an enum path variable and echo it back.
 */
package example.spring;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserController {

    @GetMapping("/hello")
    public String hello(HttpServletRequest request) {
        String name = request.getParameter("name");
        // A missing name counts as 0 chars; "bob" gives "name 3 chars, tmp true" when the temp
        // directory exists.
        return "name " + (name == null ? 0 : name.length()) + " chars, tmp " + new File(System.getProperty("java.io.tmpdir")).exists();
    }

    @GetMapping("/users/{id}")
    public String user(@PathVariable("id") Long id) {
        return "user " + id;
    }

    /**
     * Path text is converted to this enum by Spring, so only ADMIN or GUEST match.
     */
    public enum Role { ADMIN, GUEST }

    @GetMapping("/roles/{role}")
    public String role(@PathVariable Role role) {
        return "role " + role;
    }
}
