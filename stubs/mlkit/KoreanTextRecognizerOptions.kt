// Stand-in for ML Kit's Korean text recognizer options (text-recognition-korean), which no registry
// serves. It hands recognition to the served Latin recognizer (text-recognition), so
// TextRecognition.getClient reads what that model can read; when it reads nothing, the app's own
// fallback runs.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class KoreanTextRecognizerOptions private constructor(latin: TextRecognizerOptions) :
    TextRecognizerOptionsInterface by latin {
    class Builder {
        fun build() = KoreanTextRecognizerOptions(TextRecognizerOptions.Builder().build())
    }
}
