// Stand-in for Firestore's class mapping (Firebase is served by no registry here): turns written values into
// the store's types (Long, Double, Boolean, String, Timestamp, lists, maps; FieldValue.serverTimestamp() into
// the write's time) and documents into the app's classes. As in Firestore, a class needs a no-argument
// constructor (a Kotlin class whose parameters all have defaults has one); each property takes the document
// field of its bean name (getFoo()/isFoo() -> "foo") or its @PropertyName, @DocumentId takes the document id,
// and fields without a property are skipped. Plain Java reflection: kotlin-reflect is not on the class path.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object DocumentMapper {

    fun normalizeMap(data: Map<String, Any?>, writeTime: Timestamp?): Map<String, Any?> =
        data.entries.associate { (key, value) -> key to normalize(value, writeTime) }

    fun normalize(value: Any?, writeTime: Timestamp?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is List<*> -> value.map { normalize(it, writeTime) }
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v, writeTime) }
        is FieldValue.ServerTimestampValue -> writeTime ?: throw IllegalArgumentException("FieldValue.serverTimestamp() is only valid in a write")
        else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }

    /** Equality as Firestore's queries see it: numbers by value, whatever their type. */
    fun valuesEqual(stored: Any?, wanted: Any?): Boolean =
        if (stored is Number && wanted is Number) stored.toDouble() == wanted.toDouble() else stored == wanted

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>, documentId: String?): T {
        val constructor = runCatching { type.getDeclaredConstructor() }.getOrNull()
            ?: throw RuntimeException("Could not deserialize object. Class ${type.name} does not define a no-argument constructor.")
        constructor.isAccessible = true
        val target = constructor.newInstance()
        for (field in propertyFields(type)) {
            field.isAccessible = true
            if (field.isAnnotationPresent(DocumentId::class.java)) {
                if (documentId != null) field.set(target, documentId)
                continue
            }
            val name = propertyName(type, field)
            if (!data.containsKey(name)) continue
            val value = convert(data[name], field.genericType, name)
            if (value != null || !field.type.isPrimitive) field.set(target, value)
        }
        return target
    }

    private fun propertyFields(type: Class<*>): List<Field> =
        generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .toList()

    private fun propertyName(type: Class<*>, field: Field): String {
        val getter = type.methods.firstOrNull { method ->
            method.parameterCount == 0 &&
                (method.name == "get" + field.name.replaceFirstChar { it.uppercase() } ||
                    (field.name.startsWith("is") && method.name == field.name))
        }
        (getter?.getAnnotation(PropertyName::class.java) ?: field.getAnnotation(PropertyName::class.java))
            ?.let { return it.value }
        val beanName = getter?.name?.removePrefix(if (getter.name.startsWith("is")) "is" else "get") ?: return field.name
        return beanName.replaceFirstChar { it.lowercase() }
    }

    private fun convert(value: Any?, type: Type, name: String): Any? {
        if (value == null) return null
        val raw = rawClass(type)
        fun mismatch(): Nothing =
            throw RuntimeException("Could not deserialize object. Failed to convert a value of type ${value.javaClass.name} to ${raw.name} (found in field '$name')")
        return when {
            raw == Any::class.java -> value
            raw == String::class.java -> value as? String ?: mismatch()
            raw == java.lang.Long.TYPE || raw == java.lang.Long::class.java -> (value as? Number ?: mismatch()).toLong()
            raw == Integer.TYPE || raw == Integer::class.java -> (value as? Number ?: mismatch()).toInt()
            raw == java.lang.Double.TYPE || raw == java.lang.Double::class.java -> (value as? Number ?: mismatch()).toDouble()
            raw == java.lang.Float.TYPE || raw == java.lang.Float::class.java -> (value as? Number ?: mismatch()).toFloat()
            raw == java.lang.Boolean.TYPE || raw == java.lang.Boolean::class.java -> value as? Boolean ?: mismatch()
            raw == Timestamp::class.java -> value as? Timestamp ?: mismatch()
            raw == Date::class.java -> (value as? Timestamp ?: mismatch()).toDate()
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: mismatch()
            List::class.java.isAssignableFrom(raw) ->
                (value as? List<*> ?: mismatch()).map { convert(it, typeArgument(type, 0), name) }
            Map::class.java.isAssignableFrom(raw) ->
                (value as? Map<*, *> ?: mismatch()).mapValues { convert(it.value, typeArgument(type, 1), name) }
            value is Map<*, *> -> @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, raw, null)
            else -> mismatch()
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.first())
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java
}
