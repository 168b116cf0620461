// Stand-in for the HR org service's lazy value (vendor module): made by the supplier on first use.
package kd.hr.haos.common.util.protype;

import java.util.function.Supplier;

public interface IProType<T> {

    T get(Supplier<T> supplier);
}
