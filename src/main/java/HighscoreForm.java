/*
 * Name-entry form for a new highscore. On its single command it turns spaces into underscores and
 * rejects an empty or invalid name with an error alert. Otherwise it stores the name under the
 * given level and slot, refreshes the highscore view and shows the return screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class HighscoreForm extends Form implements CommandListener {

	private char replaceChar = ' ';
	private char replacement = '_';

	Displayable returnTo;
	TextField nameField;
	int levelIndex;
	int slotIndex;
	GameController game;
	Operation app;

	public HighscoreForm(Displayable returnTo, int levelIndex, int slotIndex,
			GameController game, Operation app) {
		super("Highscore");
		this.returnTo = returnTo;
		this.levelIndex = levelIndex;
		this.slotIndex = slotIndex;
		this.game = game;
		this.app = app;

		// The field holds at most 10 characters.
		nameField = new TextField("Enter Name", null, 10, TextField.ANY);
		super.append(nameField);
		super
				.append("Please enter only letters and numbers.");
		addCommand(new Command("Continue", Command.BACK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		String name = nameField.getString();

		// Done before validation, so a space is accepted as an underscore; e.g. "Al Bo" is stored
		// as "Al_Bo".
		if (replaceChar != 0)
			name = name.replace(replaceChar, replacement);

		if (name.length() == 0) {
			Alert alert = new Alert("Name too short!",
					"Please enter at least one sign.", null, AlertType.ERROR);
			// The form stays open; a MIDP alert returns to the screen that was current, here this
			// form, once it is dismissed.
			app.setDisplay(alert);
			return;
		}

		if (isValidName(name)) {
			Highscores.add(levelIndex, slotIndex, name, true);
			game.showHighscores();
			app.setDisplay(returnTo);
		} else {
			Alert alert = new Alert("Invalid sign!",
					"You entered an invalid sign.\n"
							+ "Please enter only letters and numbers.", null,
					AlertType.ERROR);
			app.setDisplay(alert);
		}
	}

	/**
	 * Accepts only ASCII digits and letters, the German umlauts, and +, - and _. An empty string
	 * would pass, but commandAction rules it out first.
	 */
	private boolean isValidName(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z'))
					&& ((c < 'a') || (c > 'z')) && (c != 'Ä') && (c != 'Ö')
					&& (c != 'Ü') && (c != 'ä') && (c != 'ö') && (c != 'ü')
					&& (c != '+') && (c != '-') && (c != '_')) {
				return false;
			}
		}

		return true;
	}

}
