package b.b.a.typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a type in canonical form with its raw class. Equality compares only the type, so two
 * captures of the same type are equal whichever subclass made them.
 */
public class TypeCapture<T> {
	final int hash;
	final Type type;
	final Class<? super T> rawType;

	/**
	 * Meant to be called from an anonymous subclass, whose generic superclass carries the captured
	 * type.
	 */
	protected TypeCapture() {
		this.type = extractTypeArgument(getClass());
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		// The hash is cached once because type is final.
		this.hash = this.type.hashCode();
	}

	TypeCapture(Type type) {
		$Gson$Preconditions.checkNotNull(type);
		this.type = $Gson$Types.canonicalize(type);
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hash = this.type.hashCode();
	}

	public static <T> TypeCapture<T> fromClass(Class<T> type) {
		return new TypeCapture<T>(type);
	}

	public static TypeCapture<?> fromType(Type type) {
		return new TypeCapture<Object>(type);
	}

	// Reads the type argument of an anonymous subclass such as new TypeCapture<List<String>>() {}
	static Type extractTypeArgument(Class<?> cls) {
		Type sup = cls.getGenericSuperclass();

		// A raw subclass with no type argument has a plain Class as its superclass, so there is
		// nothing to read.
		if (sup instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) sup;
		// Only the first type argument is used.
		return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
	}

	public final Class<? super T> getRawType() {
		return this.rawType;
	}

	public final Type getType() {
		return this.type;
	}

	public final boolean equals(Object o) {
		return (o instanceof TypeCapture) && $Gson$Types.equals(this.type, ((TypeCapture) o).type);
	}

	public final int hashCode() {
		return this.hash;
	}

	public final String toString() {
		return $Gson$Types.typeToString(this.type);
	}
}
