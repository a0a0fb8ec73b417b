package com.sellador.android.api.result;

/**
 * Result sent by the delinquency notes endpoint
 *
 */

public class DeliquencyNotesResult extends BaseResult {
}
