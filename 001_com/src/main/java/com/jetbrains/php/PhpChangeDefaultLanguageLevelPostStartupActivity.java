/*
 * Raises a project's PHP language level to the highest level its code uses, once the project has
 * opened. In unit-test and headless runs nothing happens. Otherwise Composer data may sync the
 * level, and if it reports that it did, the work stops there. In the remaining case, a
 * non-blocking read action in smart mode asks the index for the highest level in use, but only
 * while the shared configuration still allows the suggestion. On the UI thread the level is raised
 * only when it is higher, further suggestions are turned off, usage is recorded, and a
 * notification offers a way back.
 */
package com.jetbrains.php;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.progress.Cancellation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectSharedConfiguration;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMaxLanguageLevelIndex;

import org.jetbrains.annotations.NotNull;

public final class PhpChangeDefaultLanguageLevelPostStartupActivity implements StartupActivity {
    /**
     * The "PHP" group is fetched in a non-cancellable section, because an exception thrown from a
     * static initializer would leave the class unusable.
     */
    private static final NotificationGroup NOTIFICATION_GROUP = (NotificationGroup)Cancellation.forceNonCancellableSectionInClassInitializer(() -> {
        return NotificationGroupManager.getInstance().getNotificationGroup("PHP");
    });

    public void runActivity(@NotNull final Project project) {
        Application app = ApplicationManager.getApplication();
        if (!app.isUnitTestMode() && !app.isHeadlessEnvironment()) {
            // When Composer data has already synced the level, that result wins and no index-based
            // change happens.
            if (ComposerDataService.getInstance(project).syncLanguageLevel()) {
                return;
            }

            // A null result here tells the UI callback to do nothing. inSmartMode delays the work
            // until indexing has finished, since the max level comes from an index.
            ReadAction.nonBlocking(() -> {
                        PhpProjectSharedConfiguration.State config = PhpProjectConfigurationFacade.getInstance(project).getProjectSharedConfiguration();
                        if (!config.isSuggestChangeDefaultLanguageLevel()) {
                            return null;
                        } else {
                            return PhpMaxLanguageLevelIndex.getMaxUsedLanguageLevel(project);
                        }
                    }).inSmartMode(project).finishOnUiThread(ModalityState.nonModal(), (maxUsedLanguageLevel) -> {
                        if (maxUsedLanguageLevel != null) {
                            // The configuration is read again on the UI thread instead of being
                            // passed from the background step.
                            PhpProjectSharedConfiguration.State config = PhpProjectConfigurationFacade.getInstance(project).getProjectSharedConfiguration();
                            PhpLanguageLevel currentLevel = config.getLanguageLevel();
                            // The level only ever goes up. Example: with the current level at 7.4
                            // and 8.1 as the highest used, compareTo is negative and the level
                            // becomes 8.1. If the two are equal, or the current level is higher,
                            // nothing changes.
                            if (currentLevel.compareTo(maxUsedLanguageLevel) < 0) {
                                PhpLanguageLevelChangeUsageCollector.triggerLanguageLevelChanged(project, currentLevel, maxUsedLanguageLevel);
                                WriteAction.run(() -> {
                                    // Turning the suggestion off in the same write action makes
                                    // later startups return null at the config check, so the
                                    // upgrade happens at most once.
                                    config.setSuggestChangeDefaultLanguageLevel(false);
                                    config.setLanguageLevel(maxUsedLanguageLevel);
                                });
                                notifyAboutChangedLanguageLevel(project, config, currentLevel, maxUsedLanguageLevel);
                            }

                        }
                    }).submit(AppExecutorUtil.getAppExecutorService());
        }
    }

    private static void notifyAboutChangedLanguageLevel(@NotNull final Project project, final PhpProjectSharedConfiguration.State config, final PhpLanguageLevel prevLanguageLevel, final PhpLanguageLevel newLanguageLevel) {
        final Notification notification = NOTIFICATION_GROUP.createNotification(
                PhpBundle.message("notification.content.language.level.was.changed.to.based.on.project.usage",
                        newLanguageLevel.getPresentableName()),
                NotificationType.INFORMATION);
        // The revert restores the earlier level but leaves suggestions off, so the next startup
        // does not raise the level again. Expiring the notification stops the action from being
        // used twice.
        notification.addAction(new AnAction(PhpBundle.message("action.revert.back.to.text", prevLanguageLevel.getPresentableName())) {
            public void actionPerformed(@NotNull AnActionEvent e) {
                PhpLanguageLevelChangeUsageCollector.triggerLanguageLevelChangeReverted(project, prevLanguageLevel, newLanguageLevel);
                WriteAction.run(() -> config.setLanguageLevel(prevLanguageLevel));
                notification.expire();
            }
        });
        Notifications.Bus.notify(notification, project);
    }
}
