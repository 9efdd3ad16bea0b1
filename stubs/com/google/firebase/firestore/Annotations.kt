// Stands in for Firebase Firestore's mapping annotations, read by DocumentSnapshot.toObject.
package com.google.firebase.firestore

/** The field receives the document's id. */
@Target(AnnotationTarget.FIELD)
annotation class DocumentId

/** Marks a timestamp field that the writers fill with FieldValue.serverTimestamp(). */
@Target(AnnotationTarget.FIELD)
annotation class ServerTimestamp

/** Stored fields the class lacks are ignored (toObject always does so). */
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

/** The stored name of a property, where it differs from the name its getter gives. */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
annotation class PropertyName(val value: String)
