// Stands in for the WellaTec host program: its actions and the annotations that place them in the menus.
package wellatec.lib.gui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.controlsfx.control.action.Action;

import wellatec.lib.gui.tools.IconFactory;

public class ActionTools {
    static final String MENU = "menu";

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ActionMenu {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ActionIcon {
        IconFactory.PathIcons value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ActionDescription {
        String value();
    }

    public static Action createAction(Runnable command, String name) {
        return new Action(name, e -> command.run());
    }

    /**
     * The Action fields of the object, each carrying the menu path of its ActionMenu and the text of
     * its ActionDescription.
     */
    public static List<Action> getAnnotatedActions(Object commands) {
        List<Action> actions = new ArrayList<>();
        try {
            for (Field field : commands.getClass().getFields()) {
                if (!Action.class.isAssignableFrom(field.getType()))
                    continue;
                Action action = (Action) field.get(commands);
                ActionMenu menu = field.getAnnotation(ActionMenu.class);
                ActionDescription description = field.getAnnotation(ActionDescription.class);
                if (menu != null)
                    action.getProperties().put(MENU, menu.value());
                if (description != null)
                    action.setLongText(description.value());
                actions.add(action);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return actions;
    }
}
