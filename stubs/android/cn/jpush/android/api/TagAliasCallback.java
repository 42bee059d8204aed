/*
 * Stand-in for the JPush push SDK's TagAliasCallback: the answer to setting an alias and tags.
 * Code 0 means success.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
