package com.fenrevio.projectilephysics

/**
 * Argument keys; each must stay distinct within one arguments Bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
