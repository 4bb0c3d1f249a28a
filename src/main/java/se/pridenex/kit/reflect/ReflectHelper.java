package se.pridenex.kit.reflect;

import java.lang.reflect.Field;

/**
 * Reflection related helper functions.
 */
public class ReflectHelper {
	
	/**
	 * Recursivly looks for a field by the given name in targetClass or in any
	 * of its super classes.
	 * @param targetClass
	 * @param fieldName
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static Field getField(Class targetClass, String fieldName) throws IllegalArgumentException {
		// Searches from the concrete class upward, so a field declared lower down hides one of the
		// same name above. Passing Object ends the search with IllegalArgumentException.
		try {
			Field field = targetClass.getDeclaredField(fieldName);
			// Needed for private fields. Without it, get and set throw IllegalAccessException.
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			Class superClass = targetClass.getSuperclass();
			if (superClass == null) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			return getField(superClass, fieldName);
		}
	}

	/**
	 * Gets a field from targetClass or any of its super classes.
	 * @param targetObject
	 * @param fieldName
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static Object getPrivateField(Object targetObject, String fieldName) throws IllegalArgumentException {
		// targetObject must not be null. The lookup starts from its runtime class, not a declared
		// type.
		Field field = getField(targetObject.getClass(), fieldName);
		try {
			return field.get(targetObject);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Sets a field of an object or any of that  object's super classes.
	 * @param targetObject
	 * @param fieldName
	 * @throws IllegalArgumentException
	 */
	public static void setPrivateField(Object targetObject, String fieldName, Object value) throws IllegalArgumentException {
		Field field = getField(targetObject.getClass(), fieldName);
		try {
			field.set(targetObject, value);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Sets a field of an object or any of that  object's super classes.
	 * @param targetObject
	 * @param fieldName
	 * @throws IllegalArgumentException
	 */
	public static void setPrivateField(Object targetObject, String fieldName, double fieldValue) throws IllegalArgumentException {
		Field field = getField(targetObject.getClass(), fieldName);
		try {
			// Field.setDouble only widens. A double or Double field accepts it; an int field
			// throws IllegalArgumentException.
			field.setDouble(targetObject, fieldValue);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Sets a field of an object or any of that  object's super classes.
	 * @param targetObject
	 * @param fieldName
	 * @throws IllegalArgumentException
	 */
	public static void setPrivateField(Object targetObject, String fieldName, int fieldValue) throws IllegalArgumentException {
		// Integer literals select this overload. setInt widens, so setPrivateField(m, "width",
		// 640) sets a double width to 640.0.
		Field field = getField(targetObject.getClass(), fieldName);
		try {
			field.setInt(targetObject, fieldValue);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
