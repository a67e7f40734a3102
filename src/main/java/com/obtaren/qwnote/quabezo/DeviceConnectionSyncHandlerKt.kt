package com.obtaren.qwnote.quabezo
