/*
 * Enumerates a fixed set of named keys; the constants carry no values or behaviour of their own.
 */
package yuku.perekammp3.storage;

public enum Prefkey {
	lulus_samplerate,
	
	versiTerakhir,
	
	trc,
	
	trs,

	toldNoMoreLicensing,
	
	list_sortby,

	neverWarnRateApp,

	peringatkanSuaraOutputJelek,

	freeTrialWarningLastShown,

	email_default_subject,

	email_default_to,

	lulus_rekam,
}
