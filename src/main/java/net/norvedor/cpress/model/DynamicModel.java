/*
 * Wraps an entity in a CGLIB subclass proxy so that getter calls for model-defined attributes are
 * answered from the entity's attribute map. Every other call is forwarded to the wrapped target.
 * Construct the object with a non-null target and model, then call getProxy. The model is read on
 * every intercepted call, so a null model fails on the first call.
 */
package net.norvedor.cpress.model;

import java.lang.reflect.Method;
import java.util.Objects;

import net.norvedor.cpress.entity.BaseEntity;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class DynamicModel implements MethodInterceptor {
    private BaseEntity target;
    private Model model;

    public DynamicModel(BaseEntity target, Model model) {
        Objects.requireNonNull(target);
        this.target = target;
        this.model = model;
    }

    /**
     * Creates a subclass of the target's runtime class with this object as the callback, so every
     * overridable method on the result goes through intercept. create() with no arguments needs a
     * no-arg constructor on that class.
     */
    public BaseEntity getProxy() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(target.getClass());
        enhancer.setCallback(this);
        return (BaseEntity) enhancer.create();
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] params, MethodProxy methodProxy) throws Throwable {
        String propertyName = getterNameToGPropertyName(method.getName());

        // Getters of properties the model declares but does not mark native are read from the
        // entity's attribute map instead; setters and other calls go on to the target.
        if (params.length == 0 && !model.isNativeProperty(propertyName) && model.isProperty(propertyName)) {
            return target.getAttr(propertyName);
        }

        // Invokes on the wrapped target rather than on the proxy instance, so fields are read from
        // and written to target, not to the proxy's own inherited state.
        return methodProxy.invoke(target, params);
    }

    // 方法名转groovy属性名
    private String getterNameToGPropertyName(String name) {
        // Skips the leading run of lowercase letters and adds 32 to the first other character,
        // which lowercases an ASCII capital. For example, getTitle gives title and isActive gives
        // active.
        for(int i = 0; i < name.length(); i++) {
            int ascii = name.charAt(i);
            if(ascii < 'a' || ascii > 'z') {
                return ((char) (ascii + 32)) + name.substring(i + 1);
            }
        }
        // A name made only of lowercase letters has no such character, so the result is null.
        return null;
    }
}
