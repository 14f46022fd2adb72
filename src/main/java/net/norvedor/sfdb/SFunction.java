package net.norvedor.sfdb;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Function;

import cn.hutool.core.util.StrUtil;

/**
 * 可序列化的 getter 引用, 如 Option::getName, 用于取得列名
 */
@FunctionalInterface
public interface SFunction<T, R> extends Function<T, R>, Serializable {

    /**
     * getName -> name, getPasswordHash -> password_hash
     */
    default String columnName() {
        try {
            Method method = getClass().getDeclaredMethod("writeReplace");
            method.setAccessible(true);
            String getter = ((SerializedLambda) method.invoke(this)).getImplMethodName();
            String property = getter.startsWith("is") ? getter.substring(2) : getter.substring(3);
            return StrUtil.toUnderlineCase(StrUtil.lowerFirst(property));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a getter reference", e);
        }
    }
}
