@file:JvmName("FirebaseMessagingServiceKt")

package com.app.turadiofm.service

/**
 * Same id as the channel literal in showNotification.
 */
private const val CHANNEL_ID = "channel_my_radio"

// 101 is only a number used to identify the notification request you made
const val REQUEST_CODE_POST_NOTIFICATION = 101  // 101 is a custom value
