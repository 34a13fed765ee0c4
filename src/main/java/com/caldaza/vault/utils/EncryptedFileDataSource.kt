/*
 * Lets ExoPlayer read an encrypted local file as plain bytes. open builds a decrypting stream over
 * the file at the URI's path, seeks to the requested position and works out how many bytes remain;
 * read then hands out decrypted bytes within that limit, and close releases the stream. Seeking
 * skips raw file bytes and re-initialises the shared Cipher with the IV advanced by one for each
 * 16-byte block skipped, so nothing before the position is decrypted. A source must be closed
 * before it can be opened on a new DataSpec, because open returns early while already opened.
 */
package com.caldaza.vault.utils

import android.net.Uri
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

class EncryptedFileDataSource(
    private val mCipher: Cipher,
    private var mTransferListener: TransferListener? = null,
    private val mSecretKeySpec: SecretKeySpec,
    private val mIvSpec: IvParameterSpec
): BaseDataSource(false) {

    init { mTransferListener?.let { addTransferListener(it) } }

    private var mBytesRemaining: Long = 0
    private var mIsOpened: Boolean = false
    private var mImputStream: StreamingCipherInputStream? = null
    private var mUri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {

        // A repeat open without close keeps the current stream and only returns the remaining
        // count.
        if (mIsOpened) return mBytesRemaining

        mUri = dataSpec?.uri
        setupInputStream()

        // The stream must exist before skipping, and the skip must come before counting so that
        // available() reflects only the bytes after the position.
        skipToPosition(dataSpec)
        computeBytesRemaining(dataSpec)

        mIsOpened = true
        transferStarted(dataSpec)
        return mBytesRemaining
    }

    fun setupInputStream() {
        val fileUrl = mUri?.path
        val ecryptedFile = File(fileUrl)
        val inputStream = FileInputStream(ecryptedFile)
        mImputStream = StreamingCipherInputStream(mUpstream = inputStream,mCipher = mCipher,mSecretKeySpec = mSecretKeySpec,mIvParameterSpec = mIvSpec)
    }

    fun skipToPosition(dataSpec: DataSpec?) {
        if(mImputStream != null) mImputStream!!.forceSkip(dataSpec!!.position)
    }


    fun computeBytesRemaining(dataSpec: DataSpec?) {
        // A length of -1 means unset, so the remaining count falls back to the upstream file's
        // available(). Integer.MAX_VALUE from that call is treated as unknown (-1), and read never
        // decrements an unknown count.
        if (dataSpec!!.length != -1L) mBytesRemaining = dataSpec.length
        else{
            mBytesRemaining = mImputStream?.available()!!.toLong()
            if (mBytesRemaining == Integer.MAX_VALUE.toLong()) mBytesRemaining = -1
        }
    }

    override fun getUri(): Uri? {
        return mUri
    }

    override fun close() {
        mUri = null

        if (mImputStream != null) mImputStream!!.close()
        mImputStream = null

        // transferEnded is reported only for a source that was opened, matching the single
        // transferStarted call in open.
        if (mIsOpened) {
            mIsOpened = false
            transferEnded()
        }

    }

    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Zero remaining means end of input; -1 (unknown) does not stop reading here.
        if (mBytesRemaining == 0L) return -1

        var bytesRead = 0
        val bytesToRead = getBytesToRead(length)

        if (mImputStream != null) {
            bytesRead = mImputStream!!.read(target,offset,bytesToRead)
        }

        if (bytesRead == -1) return -1
        else{
            if (mBytesRemaining != -1L) {
                mBytesRemaining -= bytesRead
            }
            bytesTransferred(bytesRead)
            return bytesRead
        }


    }

    /**
     * Clamps a request to what is left; for example, 4096 requested with 100 remaining reads 100.
     */
    fun getBytesToRead(bytesToRead: Int): Int {
        if (mBytesRemaining == -1L) return bytesToRead
        return min(mBytesRemaining.toFloat(),bytesToRead.toFloat()).toInt()
    }

    class StreamingCipherInputStream(
        private val mUpstream: InputStream,
        private val mCipher: Cipher,
        private val mSecretKeySpec: SecretKeySpec,
        private val mIvParameterSpec: IvParameterSpec): CipherInputStream(mUpstream,mCipher) {

        companion object {
            private var AES_BLOCK_SIZE: Int = 16
        }

        override fun read(b: ByteArray?, off: Int, len: Int): Int {
            return super.read(b, off, len)
        }

        fun forceSkip(bytesToSkip: Long): Long {
            val skipped = mUpstream.skip(bytesToSkip)

            try {
                // Example: skipping 100 bytes gives 6 whole blocks and 4 leftover bytes, so the IV
                // is advanced by 6.
                val skip = bytesToSkip.rem(AES_BLOCK_SIZE)
                val blockSkip = (bytesToSkip-skip)/ AES_BLOCK_SIZE

                //Find the Current Block...

                val ivSpecNum = BigInteger(1,mIvParameterSpec.iv).add(BigInteger.valueOf(blockSkip))
                val newIvSpec = ivSpecNum.toByteArray()

                // BigInteger.toByteArray drops leading zero bytes and may add a sign byte or carry
                // past 128 bits, so the array is left-padded to 16 bytes or cut to its last 16.
                val newIvParameterSpec:IvParameterSpec =
                    if (newIvSpec.size < AES_BLOCK_SIZE){
                        val tempArray = ByteArray(AES_BLOCK_SIZE)
                        System.arraycopy(newIvSpec,0, tempArray, AES_BLOCK_SIZE - newIvSpec.size,newIvSpec.size)
                        IvParameterSpec(tempArray)
                    }else {
                        IvParameterSpec(newIvSpec,newIvSpec.size- AES_BLOCK_SIZE, AES_BLOCK_SIZE)
                    }

                //Reinit with New Parameters...
                mCipher.init(Cipher.ENCRYPT_MODE,mSecretKeySpec,newIvParameterSpec)
                // Passing the leftover count of zero bytes through the reinitialised cipher moves
                // it to the same offset inside the current block as the file stream.
                val byte = ByteArray(skip.toInt())
                mCipher.update(byte,0,skip.toInt(),byte)
                Arrays.fill(byte,0)
                return skipped

            }catch (e: Exception) {
                // If rebuilding the cipher throws, 0 is returned instead of the upstream skip
                // count.
                return 0
            }
        }

        /**
         * Reports the raw file's unread byte count, which computeBytesRemaining uses as the
         * decrypted length.
         */
        override fun available(): Int {
            return mUpstream.available()
        }

    }
}
