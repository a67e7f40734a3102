/*
 * An audio event of a session, the type the function objects AudioEventDiscarder and
 * AudioEventIgnorer take and drop; they read none of its members.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoAudioEvent
