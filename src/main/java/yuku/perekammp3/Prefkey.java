/*
 * Keys for stored preferences; the first two note their value types.
 */
package yuku.perekammp3;

public enum Prefkey {
	/** int */
	lulus_samplerate,
	
	/** bool */
	lulus_rekam,
	
	peringatkanSuaraOutputJelek,
	
	versiTerakhir,
}
