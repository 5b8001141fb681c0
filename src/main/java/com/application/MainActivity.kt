package com.application

import android.app.Activity

/** The launcher; a reminder's notification opens it with the reminder's extras. */
class MainActivity : Activity()
