/*
 * Holds experimental request methods. One runs a fixed GraphQL query and returns the result as a
 * specification map with data and errors. One returns null. One runs a named Groovy script through
 * GroovyUtils. The last evaluates an inline Groovy multiply.
 */
package net.norvedor.cpress.controller;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Map;

import javax.annotation.Resource;

import net.norvedor.cpress.groovy.GroovyUtils;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

public class HelloController {

	@Resource
	private GraphQL graphQL;

	@RequestMapping("/graphql")
	public Map<String, Object> graphql() {

		ExecutionInput executionInput = ExecutionInput.newExecutionInput()
				.query("{books(book: {}){id name author{firstName}}}")
				.build();

		// toSpecification produces the standard GraphQL response map, including any errors from
		// the fixed query.
		ExecutionResult executionResult = graphQL.execute(executionInput);
		return executionResult.toSpecification();
	}
	@GetMapping("/test3")
	public Object test3() {
		return null;
	}
    @GetMapping("/test2")
    public Object test2() throws IllegalAccessException, InstantiationException {
    	return GroovyUtils.execute("Hello.groovy");
    }
    @GetMapping("/test")
    public String test() {

        GroovyShell shell = new GroovyShell();
        shell.setVariable("a", Integer.valueOf(5));
        shell.setVariable("b", Integer.valueOf(7));

        // With a bound to 5 and b to 7, the script defines mul and returns 35, which the method
        // returns as "35".
        String scriptText = "def mul(x, y) { x * y }\n" + " return mul(a, b)";

        Script script = shell.parse(scriptText);
        Object result = script.run();
        return result.toString();
    }
}
