// Stand-in for the config serializer library (not served): turns a value of type T into the plain
// value F written to the file, and back. The two types come from the subclass's type arguments.
package net.elytrium.serializer.custom;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ClassSerializer<T, F> {

    private final Class<?> toType;
    private final Type fromType;

    protected ClassSerializer() {
        Type[] arguments = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments();
        this.toType = (Class<?>) (arguments[0] instanceof ParameterizedType parameterized ? parameterized.getRawType() : arguments[0]);
        this.fromType = arguments[1];
    }

    public abstract F serialize(T from);

    public abstract T deserialize(F from);

    public Class<?> getToType() {
        return this.toType;
    }

    public Type getFromType() {
        return this.fromType;
    }
}
