package jp.co.rensalio.chicken;

import java.lang.reflect.Proxy;

/** Interface fakes answered by one function of the method name and arguments. */
public final class Fakes {
    public interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer.answer(method.getName(), args));
    }

    private Fakes() {
    }
}
