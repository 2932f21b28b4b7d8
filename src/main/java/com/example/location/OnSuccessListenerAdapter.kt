/*
 * Lets a plain Kotlin lambda act as a Play Services task success listener.
 */
package com.example.location

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(private val block: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = block(result)
        }
