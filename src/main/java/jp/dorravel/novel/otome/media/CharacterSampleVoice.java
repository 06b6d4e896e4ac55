/*
 * Lists the characters that have a sample voice and maps each one to a fixed mp3 file under the
 * asset voice folder.
 */
package jp.dorravel.novel.otome.media;

/**
 * キャラクター視点のサンプル音声を指定します。
 */
public enum CharacterSampleVoice {
    tamaki,
    sayla,
    nana,
    mai,
    shinobu,
    ;

    private static final String DIR = "Application/sound/voice/";
    private static final String CHARACTER_TAMAKI = "14010100043.mp3";
    private static final String CHARACTER_SAYLA = "14020200004.mp3";
    private static final String CHARACTER_NANA = "14030300067.mp3";
    private static final String CHARACTER_MAI = "14040400335.mp3";
    private static final String CHARACTER_SHINOBU = "14050000028.mp3";

    /**
     * Assetsから再生するパスを取得します。
     *
     * @return パス
     */
    public String getAssetPath() {
        // This constant is compared with each character in turn. For example, sayla yields
        // Application/sound/voice/14020200004.mp3, and a constant with no branch of its own falls
        // through to null.
        if (equals( tamaki )) {
            return DIR + CHARACTER_TAMAKI;
        } else if (equals( sayla )) {
            return DIR + CHARACTER_SAYLA;
        } else if (equals( nana )) {
            return DIR + CHARACTER_NANA;
        } else if (equals( mai )) {
            return DIR + CHARACTER_MAI;
        } else if (equals( shinobu )) {
            return DIR + CHARACTER_SHINOBU;
        }
        return null;
    }
}
