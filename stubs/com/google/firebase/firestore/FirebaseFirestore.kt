// Stands in for Firebase Firestore: an in-memory store with the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.mainThreadTask
import com.google.firebase.onMainThread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlin.random.Random

/**
 * One database: documents by full path ("collection/id"), written in place and read back at once.
 * Task results and snapshot listeners are delivered on the main thread.
 */
class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Listener<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, 1))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] with the store locked; its writes are applied together when it returns. */
    fun <T> runTransaction(updateFunction: Transaction.Function<T>): Task<T> = mainThreadTask {
        synchronized(this) {
            val transaction = Transaction(this)
            updateFunction.apply(transaction).also { commit(transaction.writes) }
        }
    }

    internal class Write(val path: String, val data: Map<String, Any?>?, val update: Boolean)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    internal fun query(collectionPath: String, filters: List<Pair<String, Any?>>, limit: Long?): List<DocumentSnapshot> =
        synchronized(this) {
            docs.keys.filter { it.substringBeforeLast('/') == collectionPath }.sorted()
                .map { DocumentSnapshot(DocumentReference(this, it), docs[it]) }
                .filter { doc -> filters.all { (field, value) -> doc.data!!.containsKey(field) && doc.data[field] == value } }
                .take(limit?.toInt() ?: Int.MAX_VALUE)
        }

    /** Applies [writes] all or none (an update of a missing document fails with NOT_FOUND), then tells the listeners. */
    internal fun commit(writes: List<Write>) = synchronized(this) {
        val now = Timestamp.now()
        val staged = HashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val current = if (write.path in staged) staged[write.path] else docs[write.path]
            if (write.update && current == null) {
                throw FirebaseFirestoreException("No document to update: ${write.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            }
            staged[write.path] = write.data?.let { data ->
                val merged = if (write.update) current!!.toMutableMap() else mutableMapOf()
                data.forEach { (field, value) ->
                    if (value === FieldValue.DELETE) merged.remove(field) else merged[field] = stored(value, now)
                }
                merged
            }
        }
        staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        listeners.forEach { it.check() }
    }

    /** Values as the store keeps them: server timestamps filled, whole numbers as Long, Float as Double. */
    private fun stored(value: Any?, now: Timestamp): Any? = when (value) {
        FieldValue.SERVER_TIMESTAMP -> now
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { it.key as String to stored(it.value, now) }
        is List<*> -> value.map { stored(it, now) }
        else -> value
    }

    internal fun queryValue(value: Any?): Any? = stored(value, Timestamp(0, 0))

    /** Emits [read]'s result at once and again after every write that changes it. */
    internal fun <T : Any> listen(read: () -> T): Flow<T> = callbackFlow {
        val listener = Listener(read) { trySend(it) }
        synchronized(this@FirebaseFirestore) { listeners += listener; listener.check() }
        awaitClose { synchronized(this@FirebaseFirestore) { listeners -= listener } }
    }.buffer(Channel.UNLIMITED)

    private class Listener<T : Any>(private val read: () -> T, private val deliver: (T) -> Unit) {
        private var last: T? = null

        fun check() {
            val now = read()
            if (now != last) {
                last = now
                onMainThread { deliver(now) }
            }
        }
    }

    companion object {
        private val databases = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            synchronized(databases) { databases.getOrPut(database) { FirebaseFirestore() } }

        /** Drops every database, so that the next run of the app (a test, the runner) starts empty. */
        @JvmStatic
        fun clearAll() = synchronized(databases) { databases.clear() }

        /** A path of non-empty segments whose count is odd for a collection, even for a document. */
        internal fun checkPath(path: String, parity: Int): String {
            val segments = path.split('/')
            require(segments.none { it.isEmpty() } && segments.size % 2 == parity) { "Invalid path: '$path'" }
            return path
        }
    }
}

/** A query over one collection: equality filters, then a limit; documents come in id order. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val limit: Long? = null,
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to firestore.queryValue(value)), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, limit)

    fun get(): Task<QuerySnapshot> = mainThreadTask { snapshot() }

    internal fun snapshot() = QuerySnapshot(firestore.query(collectionPath, filters, limit))
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with an auto id of 20 letters and digits. */
    fun document(): DocumentReference =
        document(String(CharArray(20) { AUTO_ID_CHARS[Random.nextInt(AUTO_ID_CHARS.length)] }))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$collectionPath/$documentPath", 0))

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = mainThreadTask { snapshot() }

    /** Replaces the document's content with [data]. */
    fun set(data: Map<String, Any?>): Task<Void> = write(data, update = false)

    /** Changes the fields named in [data] of an existing document. */
    fun update(data: Map<String, Any?>): Task<Void> = write(data, update = true)

    fun delete(): Task<Void> = write(null, update = false)

    private fun write(data: Map<String, Any?>?, update: Boolean): Task<Void> =
        mainThreadTask { firestore.commit(listOf(FirebaseFirestore.Write(path, data, update))); null }

    internal fun snapshot() = DocumentSnapshot(this, firestore.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode() = path.hashCode()
}

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = firestore.listen { snapshot() }

fun Query.snapshots(): Flow<QuerySnapshot> = firestore.listen { snapshot() }

/** Writes collected and then applied together by [commit]. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += FirebaseFirestore.Write(documentRef.path, data, update = false) }

    fun commit(): Task<Void> = mainThreadTask { firestore.commit(writes.toList()); null }
}

/** Reads the store as it is; its writes are applied when the transaction's function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<FirebaseFirestore.Write>()

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += FirebaseFirestore.Write(documentRef.path, data, update = false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += FirebaseFirestore.Write(documentRef.path, data, update = true) }
}

/** Values with a meaning for the store: the write's server time, or removal of a field in an update. */
class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()
        internal val DELETE = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP

        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}
