/*
 * Builds relative JSON file paths under a json/ folder: fixed names for the shared files, and
 * names formed from a story id for the per-story files.
 */
package jp.dorravel.framework.maidengine;

/**
 * Cache-relative save paths of the JSON files the resource loader fetches. They name the same
 * files as ResourceLoaderRequest's methods of the same names, which read them back.
 */
public class FrameworkConfig {

    public FrameworkConfig() {
    }

    public String getStoryJsonFilePath(String storyId) {
        // Story id "s01" gives "json/s01.json"; the id is inserted unchanged, so a "/" inside it
        // adds subdirectories.
        return String.format("json/%s.json", storyId);
    }

    public String getOffsetJsonFilePath() {
        return "json/offset.json";
    }

    public String getResourceListJsonFilePath(String storyId) {
        // Story id "s01" gives "json/s01_resource.json", next to the story file of the same id.
        return String.format("json/%s_resource.json", storyId);
    }

    public String getMainStoryListJsonFilePath() {
        return "json/main_story_list.json";
    }

    public String getQrPreviewJsonFilePath() {
        return "json/qr_preview.json";
    }
}
