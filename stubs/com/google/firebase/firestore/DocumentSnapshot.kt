// Stands in for Firebase Firestore: document and query snapshots, and their mapping into model classes.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier

/** A document as it was when read; [data] is null when it does not exist. */
class DocumentSnapshot internal constructor(private val reference: DocumentReference, internal val data: Map<String, Any?>?) {
    /** Server timestamps are filled when written, so every behavior reads the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE }

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as String?

    fun getBoolean(field: String): Boolean? = data?.get(field) as Boolean?

    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()

    fun getTimestamp(field: String): Timestamp? = data?.get(field) as Timestamp?

    fun getTimestamp(field: String, serverTimestampBehavior: ServerTimestampBehavior): Timestamp? = getTimestamp(field)

    /**
     * A new [valueType] (from its no-argument constructor, which Kotlin makes when every parameter
     * has a default) with each field set from the stored field of its name; a Boolean `isX` reads a
     * stored `x`, the name its getter gives, unless a [PropertyName] on the getter names another.
     * A [DocumentId] field gets the document id. Stored fields the class lacks are ignored, and
     * fields the document lacks keep their defaults.
     */
    fun <T> toObject(valueType: Class<T>): T? {
        val data = data ?: return null
        val instance = valueType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in valueType.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
            val type = field.type.kotlin.javaObjectType
            val name = if (type != Boolean::class.javaObjectType || !field.name.matches(Regex("is[A-Z].*"))) field.name
                else valueType.methods.firstOrNull { it.name == field.name }?.getAnnotation(PropertyName::class.java)?.value
                    ?: field.name.removePrefix("is").replaceFirstChar { it.lowercase() }
            val key = name.takeIf { it in data }
            val value = when {
                field.isAnnotationPresent(DocumentId::class.java) -> id
                key == null -> continue
                else -> data[key]
            }
            if (value == null && field.type.isPrimitive) continue
            field.isAccessible = true
            field.set(instance, when {
                value == null || type.isInstance(value) -> value
                type == Int::class.javaObjectType -> (value as Number).toInt()
                type == Long::class.javaObjectType -> (value as Number).toLong()
                type == Double::class.javaObjectType -> (value as Number).toDouble()
                else -> throw RuntimeException("Could not deserialize ${valueType.simpleName}.${field.name}: ${value.javaClass.simpleName} is not ${type.simpleName}")
            })
        }
        return instance
    }

    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? = toObject(valueType)

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.data == data

    override fun hashCode() = reference.hashCode()
}

/** The documents a query matched, in id order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }

    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> =
        toObjects(clazz)

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}
