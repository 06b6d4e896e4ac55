/*
 * Stand-in for the native engine "otome" (the cocos2d-x engine plus the game's native code),
 * loaded by MainActivity's System.loadLibrary("otome"). It implements the native methods of
 * jp.dorravel.common.jni.AppConfigConnector that the app calls and SceneConnector.jni_startScene: a
 * key/value store, the story id and the game's URLs. It plays no scene: jni_startScene only
 * records the scene through stubs.Engine; a scene's end is the host's part (the start and the
 * tests call SceneConnector.jni_onSceneEnd as the engine would).
 *
 * Every value, in one table. BASE is getenv("OTOME_BASE_URL") or DEFAULT_BASE_URL (no trailing
 * slash); a URL is BASE + its path, and a %s in a path is a story id ("current" = the id given by
 * jni_setStoryId, the first story id until one is set). The game-server stand-in
 * (stubs/java/stubs/GameServer.java, site files in stubs/site) serves these paths and packs its
 * zips with ZIP_PASSWORD.
 *
 *   value                                  | native getter                      | value
 *   ---------------------------------------+------------------------------------+-----------------------------------
 *   site url                               | jni_getSiteUrl                     | BASE/
 *   resource url (+ "/my/" = my-page JSON) | jni_getResourceUrl                 | BASE/api
 *   offset JSON                            | jni_getOffsetJsonUrl               | BASE/api/offset.json
 *   story JSON (current story, by id)      | jni_getStoryJsonUrl (), (id)       | BASE/api/story/%s.json
 *   resource-list JSON (current, by id)    | jni_getResourceListJsonUrl (), (id)| BASE/api/resource_list/%s.json
 *   purchase status post                   | jni_getPurchasePostUrl             | BASE/api/purchase
 *   subscribe status post                  | jni_getSubscribePostUrl            | BASE/api/subscribe
 *   zip password                           | jni_getZipFilePassword             | otome-zip
 *   first story id                         | jni_getFirstStoryId                | 1
 */
#define DEFAULT_BASE_URL                 "http://127.0.0.1:18080"
#define SITE_PATH                        "/"
#define RESOURCE_PATH                    "/api"
#define OFFSET_JSON_PATH                 "/api/offset.json"
#define STORY_JSON_PATH                  "/api/story/%s.json"
#define RESOURCE_LIST_JSON_PATH          "/api/resource_list/%s.json"
#define PURCHASE_POST_PATH               "/api/purchase"
#define SUBSCRIBE_POST_PATH              "/api/subscribe"
#define ZIP_PASSWORD                     "otome-zip"
#define FIRST_STORY_ID                   "1"

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
	char *key;
	char *value;
};

/* Called from the UI thread, the WebView's thread and background tasks alike. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct entry *entries;
static size_t entry_count;
static size_t entry_capacity;
static char *story_id;

static char *copy_chars(const char *chars)
{
	size_t length = strlen(chars) + 1;
	char *copy = malloc(length);
	if (copy != NULL) {
		memcpy(copy, chars, length);
	}
	return copy;
}

/* A malloc'd copy of a Java string, or NULL for a null string. */
static char *copy_jstring(JNIEnv *env, jstring string)
{
	const char *chars;
	char *copy;

	if (string == NULL) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, string, NULL);
	if (chars == NULL) {
		return NULL;
	}
	copy = copy_chars(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static const char *base_url(void)
{
	const char *base = getenv("OTOME_BASE_URL");
	return (base != NULL && base[0] != '\0') ? base : DEFAULT_BASE_URL;
}

static const char *current_story_id(void)
{
	return story_id != NULL ? story_id : FIRST_STORY_ID;
}

/* prefix + format, with a %s in format replaced by arg. */
static jstring new_formatted(JNIEnv *env, const char *prefix, const char *format, const char *arg)
{
	size_t prefix_length = strlen(prefix);
	int length = snprintf(NULL, 0, format, arg);
	char *buffer = malloc(prefix_length + (size_t) length + 1);
	jstring result;

	if (buffer == NULL) {
		return NULL;
	}
	memcpy(buffer, prefix, prefix_length);
	snprintf(buffer + prefix_length, (size_t) length + 1, format, arg);
	result = (*env)->NewStringUTF(env, buffer);
	free(buffer);
	return result;
}

static jstring new_url(JNIEnv *env, const char *path)
{
	return new_formatted(env, base_url(), "%s", path);
}

/* The story id is read under the lock, since another thread may set it. */
static jstring new_story_string(JNIEnv *env, const char *prefix, const char *format, jstring id)
{
	char *chars;
	jstring result;

	if (id != NULL) {
		chars = copy_jstring(env, id);
	} else {
		pthread_mutex_lock(&lock);
		chars = copy_chars(current_story_id());
		pthread_mutex_unlock(&lock);
	}
	if (chars == NULL) {
		return NULL;
	}
	result = new_formatted(env, prefix, format, chars);
	free(chars);
	return result;
}

static struct entry *find_entry(const char *key)
{
	size_t i;
	for (i = 0; i < entry_count; i++) {
		if (strcmp(entries[i].key, key) == 0) {
			return &entries[i];
		}
	}
	return NULL;
}

/* Takes ownership of key and value; a NULL value removes the key. */
static void put_entry(char *key, char *value)
{
	struct entry *found = find_entry(key);

	if (found != NULL) {
		free(key);
		free(found->value);
		if (value != NULL) {
			found->value = value;
		} else {
			free(found->key);
			*found = entries[--entry_count];
		}
		return;
	}
	if (value == NULL) {
		free(key);
		return;
	}
	if (entry_count == entry_capacity) {
		size_t capacity = entry_capacity == 0 ? 16 : entry_capacity * 2;
		struct entry *grown = realloc(entries, capacity * sizeof(struct entry));
		if (grown == NULL) {
			free(key);
			free(value);
			return;
		}
		entries = grown;
		entry_capacity = capacity;
	}
	entries[entry_count].key = key;
	entries[entry_count].value = value;
	entry_count++;
}

/* AppConfigConnector */

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getSiteUrl(JNIEnv *env, jobject self)
{
	return new_url(env, SITE_PATH);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getResourceUrl(JNIEnv *env, jobject self)
{
	return new_url(env, RESOURCE_PATH);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getOffsetJsonUrl(JNIEnv *env, jobject self)
{
	return new_url(env, OFFSET_JSON_PATH);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getStoryJsonUrl__(JNIEnv *env, jobject self)
{
	return new_story_string(env, base_url(), STORY_JSON_PATH, NULL);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getStoryJsonUrl__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring id)
{
	return new_story_string(env, base_url(), STORY_JSON_PATH, id);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getResourceListJsonUrl__(JNIEnv *env, jobject self)
{
	return new_story_string(env, base_url(), RESOURCE_LIST_JSON_PATH, NULL);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getResourceListJsonUrl__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring id)
{
	return new_story_string(env, base_url(), RESOURCE_LIST_JSON_PATH, id);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getPurchasePostUrl(JNIEnv *env, jobject self)
{
	return new_url(env, PURCHASE_POST_PATH);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getSubscribePostUrl(JNIEnv *env, jobject self)
{
	return new_url(env, SUBSCRIBE_POST_PATH);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getZipFilePassword(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, ZIP_PASSWORD);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getFirstStoryId(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, FIRST_STORY_ID);
}

JNIEXPORT void JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1setStoryId(JNIEnv *env, jobject self, jstring id)
{
	char *chars = copy_jstring(env, id);
	pthread_mutex_lock(&lock);
	free(story_id);
	story_id = chars;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getStoryId(JNIEnv *env, jobject self)
{
	jstring result;
	pthread_mutex_lock(&lock);
	result = (*env)->NewStringUTF(env, current_story_id());
	pthread_mutex_unlock(&lock);
	return result;
}

/* The default comes back for an unknown key (and for a null key). */
JNIEXPORT jstring JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1getString(JNIEnv *env, jobject self, jstring key, jstring default_value)
{
	char *chars = copy_jstring(env, key);
	struct entry *found;
	jstring result = default_value;

	if (chars == NULL) {
		return default_value;
	}
	pthread_mutex_lock(&lock);
	found = find_entry(chars);
	if (found != NULL) {
		result = (*env)->NewStringUTF(env, found->value);
	}
	pthread_mutex_unlock(&lock);
	free(chars);
	return result;
}

/* A null value removes the key, so its default comes back again. */
JNIEXPORT void JNICALL Java_jp_dorravel_common_jni_AppConfigConnector_jni_1putString(JNIEnv *env, jobject self, jstring key, jstring value)
{
	char *key_chars = copy_jstring(env, key);
	char *value_chars;

	if (key_chars == NULL) {
		return;
	}
	value_chars = copy_jstring(env, value);
	pthread_mutex_lock(&lock);
	put_entry(key_chars, value_chars);
	pthread_mutex_unlock(&lock);
}

/* SceneConnector */

/*
 * Records the scene with stubs.Engine.onStartScene(name, param). FindClass from inside a native
 * call resolves through the class loader of SceneConnector (under Robolectric, the sandbox's), so
 * nothing is cached between calls.
 */
JNIEXPORT void JNICALL Java_jp_dorravel_common_jni_SceneConnector_jni_1startScene(JNIEnv *env, jclass clazz, jstring name, jstring param)
{
	jclass engine = (*env)->FindClass(env, "stubs/Engine");
	jmethodID on_start_scene;

	if (engine == NULL) {
		return;
	}
	on_start_scene = (*env)->GetStaticMethodID(env, engine, "onStartScene", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (on_start_scene != NULL) {
		(*env)->CallStaticVoidMethod(env, engine, on_start_scene, name, param);
	}
	(*env)->DeleteLocalRef(env, engine);
}
