package com.velnerio.core.export

import java.io.FilterOutputStream
import java.io.OutputStream

/** 감싼 스트림을 닫지 않는 스트림. close는 flush만 한다. */
open class NonClosingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    /**
     * The whole range is passed in one call. FilterOutputStream's default writes one byte at a
     * time.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        this.out.write(b, off, len)
    }

    /**
     * The wrapped stream stays open for whoever owns it.
     */
    override fun close() {
        this.out.flush()
    }
}
