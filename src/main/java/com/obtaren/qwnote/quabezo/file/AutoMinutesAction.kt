package com.obtaren.qwnote.quabezo.file

/**
 * Follow-up action chosen from the automation settings.
 *
 * @see resolveAutoMinutesAction
 */
enum class AutoMinutesAction { NONE, UPLOAD_FILE, GENERATE_MINUTES }
