/*
 * Stores application-wide PHP editor switches, which the platform persists in editor.xml under the
 * code settings category; getInstance reaches them as a shared application service.
 */
package com.jetbrains.php;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
	name = "PhpEditorOptions",
	storages = {@Storage("editor.xml")},
	category = SettingsCategory.CODE
)
public class PhpEditorOptions implements PersistentStateComponent<PhpEditorOptions> {
	// All three flags start false until loadState copies saved values over them.
	public boolean SHOW_CLASS_SEPARATORS = false;
	public boolean ALWAYS_ENABLE_PHP_BACKGROUND_HIGHLIGHTING = false;
	public boolean ALWAYS_ENABLE_BLADE_TEMPLATE_HIGHLIGHTING = false;
	@Override
	@Nullable
	public PhpEditorOptions getState() {
		// Returning this hands the live object to the serializer, so the public fields are saved
		// exactly as they stand.
		return this;
	}

	@Override
	public void loadState(@NotNull PhpEditorOptions state) {
		// copyBean copies the loaded values into this instance instead of replacing it, so anyone
		// already holding the service sees the new values.
		XmlSerializerUtil.copyBean(state, this);
	}

	public static PhpEditorOptions getInstance() {
		return ApplicationManager.getApplication().getService(PhpEditorOptions.class);
	}
}
