// Stand-in for the Firebase Realtime Database's class mapping (the real SDK needs Google's servers):
// converts values to the tree (maps of String, Long, Double, Boolean, String) and back.
package com.google.firebase.database

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

internal object ValueMapper {
    /** Nulls and empty maps vanish; lists become maps keyed "0", "1", ...; objects become their bean properties. */
    fun toTree(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is String, is Boolean -> value
        is Float, is Double -> (value as Number).toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
        is Number -> value.toLong()
        is Map<*, *> -> value.entries.associate { it.key.toString() to toTree(it.value) }.toTreeMap()
        is JSONObject -> value.keys().asSequence().associateWith { toTree(value.get(it)) }.toTreeMap()
        is JSONArray -> (0 until value.length()).associate { it.toString() to toTree(value.get(it)) }.toTreeMap()
        is Iterable<*> -> value.mapIndexed { i, v -> i.toString() to toTree(v) }.toMap().toTreeMap()
        else -> toTree(properties(value))
    }

    private fun Map<String, Any?>.toTreeMap() = filterValues { it != null }.ifEmpty { null }

    /** Public getters (getX, isX) and public fields, skipping those marked @Exclude. */
    private fun properties(bean: Any): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (f in bean.javaClass.fields) {
            if (!Modifier.isStatic(f.modifiers) && !f.isAnnotationPresent(Exclude::class.java)) out[f.name] = f.get(bean)
        }
        for (m in bean.javaClass.methods) {
            if (Modifier.isStatic(m.modifiers) || m.parameterCount != 0 || m.declaringClass == Any::class.java ||
                m.isAnnotationPresent(Exclude::class.java)) continue
            val name = when {
                m.name.length > 3 && m.name.startsWith("get") -> m.name.substring(3)
                m.name.length > 2 && m.name.startsWith("is") -> m.name.substring(2)
                else -> continue
            }
            out[name.replaceFirstChar { it.lowercase() }] = m.invoke(bean)
        }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> fromTree(value: Any?, type: Class<T>): T? = convert(value, type) as T?

    private fun convert(value: Any?, type: Class<*>): Any? {
        if (value == null) return null
        fun fail(): Nothing = throw DatabaseException("Can't convert ${value.javaClass.simpleName} to ${type.name}")
        return when (type) {
            String::class.java -> value as? String ?: fail()
            Boolean::class.java, Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            Long::class.java, Long::class.javaObjectType -> (value as? Number ?: fail()).toLong()
            Int::class.java, Int::class.javaObjectType -> (value as? Number ?: fail()).toInt()
            Double::class.java, Double::class.javaObjectType -> (value as? Number ?: fail()).toDouble()
            else -> when {
                type.isAssignableFrom(HashMap::class.java) -> mutableCopy(value)
                value is Map<*, *> -> toBean(value, type)
                else -> fail()
            }
        }
    }

    private fun mutableCopy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { it.key.toString() to mutableCopy(it.value) } else value

    /** Through the no-argument constructor, then setX(value) or a public field per key; unknown keys are ignored. */
    private fun toBean(map: Map<*, *>, type: Class<*>): Any {
        // The class is built through reflection, so a class without a no-argument constructor
        // makes this throw NoSuchMethodException, whereas the real SDK reports a
        // DatabaseException.
        val bean = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for ((key, v) in map) {
            val name = key.toString()
            val setterName = "set" + name.replaceFirstChar { it.uppercase() }
            val setter = type.methods.firstOrNull {
                it.name == setterName && it.parameterCount == 1 && !it.isAnnotationPresent(Exclude::class.java)
            }
            if (setter != null) {
                setter.invoke(bean, convert(v, setter.parameterTypes[0]))
            } else {
                // A key with neither a setter nor a field is skipped silently here, while the real
                // SDK logs a warning for it.
                type.fields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Exclude::class.java) }
                    ?.let { it.set(bean, convert(v, it.type)) }
            }
        }
        return bean
    }
}
