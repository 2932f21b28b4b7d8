// Stand-in for Firebase's `Firebase` entry object (Firebase is served by no registry here): the receiver of
// the Kotlin extensions such as `Firebase.auth` (com.google.firebase.auth).
package com.google.firebase

object Firebase
