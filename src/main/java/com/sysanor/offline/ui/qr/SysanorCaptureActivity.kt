/*
 * Declares a capture screen type that inherits all behaviour from CaptureActivity.
 */
package com.sysanor.offline.ui.qr

import com.journeyapps.barcodescanner.CaptureActivity

class SysanorCaptureActivity : CaptureActivity()
