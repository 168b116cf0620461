// Part of the stand-in host: the remote services of the vendor's other modules. A call names a
// service and a method; the stand-in class host.service.<service> does the work on the store.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Services {

    private Services() {
    }

    public static Object invoke(String serviceName, String methodName, Object[] args) {
        int count = args == null ? 0 : args.length;
        try {
            Class<?> service = Class.forName("host.service." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new UnsupportedOperationException("no stand-in for " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("no stand-in for " + serviceName + "." + methodName, e);
        }
    }
}
