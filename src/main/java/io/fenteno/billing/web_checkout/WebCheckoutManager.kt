/*
 * Wraps a PLYApiRepository in a private property and declares nothing more.
 */
package io.fenteno.billing.web_checkout

import io.fenteno.network.PLYApiRepository

internal class WebCheckoutManager(private val apiService: PLYApiRepository)
