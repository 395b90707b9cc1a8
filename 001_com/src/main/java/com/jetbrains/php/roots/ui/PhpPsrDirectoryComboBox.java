/*
 * A combo box with a browse button for picking a target directory. Each entry is an ItemWrapper
 * holding a path string, which may not exist yet, and its nearest existing ancestor. init must run
 * first: it stores the base directory and namespace and adds the base directory as the initial
 * item. It also installs the editor, the renderer, the browse action and an F2 key that makes the
 * box editable. updateDirectories asks the PhpDirectoryProvider for namespace-based suggestions
 * and rebuilds the list, keeping entries whose existing parent passes the filter. The path getters
 * cast the selected item to ItemWrapper.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndex;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComboBoxWithWidePopup;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrDirectoryComboBox extends ComboboxWithBrowseButton {
  private final Project myProject;
  protected PhpDirectoryProvider myDirectoryProvider;
  /**
   * Parent of the project directory, used to shorten displayed paths. Example: project /home/u/app
   * gives /home/u, so /home/u/app/src displays as ".../app/src". It is empty when there is no
   * project directory or parent; then every non-empty path gets the "..." prefix.
   */
  private final String myProjectBasePath;
  protected VirtualFile myBaseDir;
  protected String myBaseNamespace;
  /**
   * Set by init; updateDirectories dereferences it, so init must be called first.
   */
  private ItemWrapper myInitialItem;
  /**
   * Applied to each suggestion's nearest existing ancestor, which may be null.
   */
  private Condition<VirtualFile> myDirectoriesFilter = Conditions.alwaysTrue();

  public PhpPsrDirectoryComboBox(@NotNull Project project) {
    this(project, PhpDirectoryByPsrProvider.getDefaultProvider());
  }

  public PhpPsrDirectoryComboBox(@NotNull Project project, @NotNull PhpDirectoryProvider provider) {
    super(new ComboBoxWithWidePopup());
    myProject = project;
    myDirectoryProvider = provider;

    VirtualFile projectDir = project.getBaseDir();
    if (projectDir != null) {
      VirtualFile projectParent = projectDir.getParent();
      myProjectBasePath = (projectParent == null ? "" : projectParent.getPresentableUrl());
    }
    else {
      myProjectBasePath = "";
    }
  }

  public void init(@NotNull VirtualFile baseDir, @NotNull String namespace) {
    myBaseNamespace = namespace;
    myBaseDir = baseDir;
    String path = myBaseDir.getPresentableUrl();

    JComboBox<ItemWrapper> comboBox = getComboBox();
    myInitialItem = addDirectory(comboBox, path, myBaseDir);
    setTextFieldPreferredWidth(path.length());

    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
    // The editor maps typed text back to list items. Text equal to the initial path selects the
    // initial item. Otherwise, if the initial item is selected, a new item is appended so the
    // initial item is never mutated. Any other selected item is repointed in place.
    ComboBoxEditor editor = new BasicComboBoxEditor() {
      private ItemWrapper mySelectedItem;

      @Override
      public void setItem(Object newItem) {
        if (newItem instanceof ItemWrapper) {
          mySelectedItem = (ItemWrapper)newItem;
          editor.setText(((ItemWrapper)newItem).getFullPresentablePath());
        }
      }

      @Override
      public Object getItem() {
        // Trimming the trailing separator lets "/a/b/" match an item stored as "/a/b".
        String newPath = StringUtil.trimEnd(editor.getText(), File.separator);
        if (myInitialItem != null && StringUtil.equals(newPath, myInitialItem.getFullPresentablePath())) {
          mySelectedItem = myInitialItem;
        }
        else if (mySelectedItem == myInitialItem) {
          mySelectedItem = addDirectory(getComboBox(), newPath, findExistingParent(newPath));
        }
        else {
          mySelectedItem.updatePath(newPath, findExistingParent(newPath));
        }
        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        JTextField editor = super.createEditorComponent();
        FileChooserFactory.getInstance().installFileCompletion(editor, descriptor, false, PhpPsrDirectoryComboBox.this);
        return editor;
      }
    };
    // Editing is switched on only by F2 and switched off again on focus loss, so the box normally
    // acts as a plain list.
    editor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        comboBox.setEditable(false);
      }
    });
    comboBox.setEditor(editor);

    final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
    // Every list value is assumed to be an ItemWrapper. The icon can be null on first paint
    // because it is computed off the UI thread.
    comboBox.setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
      ItemWrapper itemWrapper = (ItemWrapper)value;
      label.setText(itemWrapper.getPresentablePath());

      Icon icon = itemWrapper.getIcon(fileIndex);
      if (icon != null) {
        label.setIcon(icon);
      }
    }));

    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser starts at the base directory; a chosen folder is appended as a new item,
        // even if already listed, and selected.
        VirtualFile file = FileChooser.chooseFile(descriptor, myProject, getBaseDirectory());
        if (file != null) {
          chooseFile(file);
        }
      }
    });
    comboBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F2) {
          comboBox.setEditable(true);
        }
      }
    });
  }

  @NotNull
  public VirtualFile getBaseDirectory() {
    return myBaseDir;
  }

  public void setDirectoriesFilter(@NotNull Condition<VirtualFile> filter) {
    myDirectoriesFilter = filter;
  }

  public void setDirectoryProvider(@NotNull PhpDirectoryProvider directoryProvider) {
    myDirectoryProvider = directoryProvider;
  }

  public String getSelectedPath() {
    Object comboBoxSelectedItem = getComboBox().getSelectedItem();
    return ((ItemWrapper)comboBoxSelectedItem).getFullIndependentPath();
  }

  @Nullable
  public VirtualFile getExistingParent() {
    Object comboBoxSelectedItem = getComboBox().getSelectedItem();
    return ((ItemWrapper)comboBoxSelectedItem).getExistingParent();
  }

  public String getRelativePath() {
    Object comboBoxSelectedItem = getComboBox().getSelectedItem();
    return ((ItemWrapper)comboBoxSelectedItem).getRelativePath();
  }

  @NotNull
  public List<String> suggestDirectories(@NotNull String namespace, @NotNull VirtualFile directory) {
    return myDirectoryProvider.suggestDirectories(myProject, namespace, directory, myBaseNamespace);
  }

  public void updateDirectories(@NotNull String namespace) {
    updateDirectories(namespace, getBaseDirectory());
  }

  /**
   * An empty suggestion list leaves the current items untouched; this matters because the private
   * overload calls next() without checking.
   */
  public void updateDirectories(@NotNull String namespace, @NotNull VirtualFile directory) {
    List<String> directories = suggestDirectories(namespace, directory);
    if (!directories.isEmpty()) {
      updateDirectories(directories);
    }
  }

  protected void chooseFile(@NotNull VirtualFile file) {
    String path = file.getPresentableUrl();
    JComboBox comboBox = getComboBox();
    ItemWrapper item = addDirectory(comboBox, path, file);
    comboBox.setSelectedItem(item);
  }

  /**
   * Traced with suggestions [A, B, C] where the filter rejects A's parent and accepts B's. The
   * list becomes the initial item (unless B's path equals it), then B, which is selected, then C
   * if its parent passes and it is not the initial path. If no suggestion passes, only the initial
   * item remains.
   */
  private void updateDirectories(@NotNull Collection<String> directories) {
    JComboBox comboBox = getComboBox();
    comboBox.removeAllItems();

    Iterator<String> i = directories.iterator();
    String directory = i.next();
    VirtualFile existingParent = findExistingParent(directory);

    // Skip to the first directory whose existing parent is accepted by the filter
    while (i.hasNext() && !myDirectoriesFilter.value(existingParent)) {
      directory = i.next();
      existingParent = findExistingParent(directory);
    }

    // The skip loop exits without testing the last suggestion, so its parent is checked again here
    // before giving up.
    if (!i.hasNext() && !myDirectoriesFilter.value(existingParent)) {
      comboBox.addItem(myInitialItem);
      return;
    }

    if (!StringUtil.equals(directory, myInitialItem.getFullPresentablePath())) {
      // Add initial directory
      comboBox.addItem(myInitialItem);
    }

    // Add first available directory to comboBox and select it
    comboBox.setSelectedItem(addDirectory(comboBox, directory, existingParent));

    // Add remaining available directories to comboBox
    while (i.hasNext()) {
      directory = i.next();
      if (StringUtil.equals(directory, myInitialItem.getFullPresentablePath())) {
        continue;
      }
      existingParent = findExistingParent(directory);
      if (myDirectoriesFilter.value(existingParent)) {
        addDirectory(comboBox, directory, existingParent);
      }
    }
  }

  /**
   * Walks up one level per call until a directory exists on disk. Example: "/a/b/c" with only "/a"
   * present tries "/a/b/c", then "/a/b", then returns "/a". It returns null once the path becomes
   * empty.
   */
  @Nullable
  private static VirtualFile findExistingParent(@NotNull String path) {
    if (StringUtil.isEmpty(path)) {
      return null;
    }
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (virtualFile != null) {
      return virtualFile;
    }
    return findExistingParent(PathUtil.getParentPath(path));
  }

  /**
   * Always appends; callers that must avoid duplicates compare paths themselves.
   */
  private ItemWrapper addDirectory(@NotNull final JComboBox comboBox, @NotNull String directory, @Nullable VirtualFile baseDirectory) {
    final ItemWrapper item = new ItemWrapper(directory, myProjectBasePath, baseDirectory);
    comboBox.addItem(item);
    return item;
  }

  public void selectDirectory(@NotNull String path) {
    ItemWrapper element = getDirectory(path);
    if (element != null) {
      getComboBox().setSelectedItem(element);
    }
  }

  /**
   * Returns the first item, in list order, whose path equals the given path or lies under it.
   */
  @Nullable
  private ItemWrapper getDirectory(@NotNull String path) {
    JComboBox<?> comboBox = getComboBox();
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      ItemWrapper item = ObjectUtils.tryCast(comboBox.getItemAt(i), ItemWrapper.class);
      if (item != null && VfsUtilCore.isEqualOrAncestor(path, item.getFullIndependentPath())) {
        return item;
      }
    }
    return null;
  }

  /**
   * Renderer and editor both read this wrapper. The display string is cached, and updatePath
   * clears that cache but keeps the icon.
   */
  public static class ItemWrapper {
    private static final String PATH_PREFIX = "...";

    private final String myProjectBasePath;
    private String myFullPath;
    private VirtualFile myExistingParent;
    private Icon myIcon;
    private String myCachedPathPresentation;

    public ItemWrapper(@NotNull String path, @NotNull String projectPath, @Nullable VirtualFile existingParent) {
      myFullPath = path;
      this.myProjectBasePath = projectPath;
      this.myExistingParent = existingParent;
      myCachedPathPresentation = null;
    }

    public void updatePath(@NotNull String path, @Nullable VirtualFile baseDirectory) {
      myFullPath = path;
      myExistingParent = baseDirectory;
      myCachedPathPresentation = null;
    }

    public VirtualFile getExistingParent() {
      return myExistingParent;
    }

    /**
     * Gives the full path relative to the existing ancestor, with '/' separators. Example:
     * ancestor /p/src and path /p/src/Foo/Bar give "Foo/Bar". When the ancestor is the directory
     * itself, "." is returned as "". With no ancestor, the full path is returned unchanged.
     */
    @NlsSafe
    public String getRelativePath() {
      if (myExistingParent == null) {
        return myFullPath;
      }

      String relativeDirPath = FileUtil.getRelativePath(myExistingParent.getPath(), getFullIndependentPath(), '/');
      return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
    }

    @NlsSafe
    public String getPresentablePath() {
      if (myCachedPathPresentation == null) {
        // The equality check keeps the project parent itself from showing as a bare "...".
        if (myFullPath != null && myFullPath.startsWith(myProjectBasePath) && !StringUtil.equals(myFullPath, myProjectBasePath)) {
          myCachedPathPresentation = PATH_PREFIX + myFullPath.substring(myProjectBasePath.length());
        }
        else {
          myCachedPathPresentation = StringUtil.notNullize(myFullPath);
        }
      }

      return myCachedPathPresentation;
    }

    @NlsSafe
    public String getFullPresentablePath() {
      return myFullPath;
    }

    @NlsSafe
    public String getFullIndependentPath() {
      return FileUtil.toSystemIndependentName(myFullPath);
    }

    /**
     * The first call only schedules a pooled-thread task and returns null; later calls return the
     * stored icon. Calls made before the task finishes schedule further tasks. Test source roots
     * are checked before plain source roots.
     */
    public Icon getIcon(final FileIndex fileIndex) {
      if (myIcon == null) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          myIcon = ReadAction.nonBlocking(
            () -> {
              if (myExistingParent != null) {
                if (fileIndex.isInTestSourceContent(myExistingParent)) {
                  return PlatformIcons.MODULES_TEST_SOURCE_FOLDER;
                }
                if (fileIndex.isInSourceContent(myExistingParent)) {
                  return PlatformIcons.MODULES_SOURCE_FOLDERS_ICON;
                }
              }
              return PlatformIcons.FOLDER_ICON;
            }
          ).executeSynchronously();
        });
      }
      return myIcon;
    }
  }
}
