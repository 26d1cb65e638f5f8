package com.ixrono.wrapper;

/**
 * Audio Format
 */
public enum MMSAudioFormat {
	/**
	 * Ordinals are passed to native code by MMSAudioEnc, so this order must stay fixed. FMT_NB is
	 * a count, not a format.
	 */
	FMT_U8, /**< unsigned 8 bits */
	FMT_S16, /**< signed 16 bits */
	FMT_S32, /**< signed 32 bits */
	FMT_FLT, /**< float */
	FMT_DBL, /**< double */
	FMT_U8P, /**< unsigned 8 bits, planar */
	FMT_S16P, /**< signed 16 bits, planar */
	FMT_S32P, /**< signed 32 bits, planar */
	FMT_FLTP, /**< float, planar */
	FMT_DBLP, /**< double, planar */
	FMT_NB /**< Number of sample formats */
}
