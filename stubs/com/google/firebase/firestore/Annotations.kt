// Stand-in for Firestore's mapping annotations (Firebase is served by no registry here). The in-memory
// Firestore of stubs/ reads them when it maps documents to the app's data classes: @DocumentId takes the
// document id, @PropertyName names the document field of a property. They target fields and getters, as
// Firestore's own do, so on a Kotlin constructor `val` they land on the backing field.
// @ServerTimestamp marks a property that the server's write time fills; the app writes such fields itself
// with FieldValue.serverTimestamp().
package com.google.firebase.firestore

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
