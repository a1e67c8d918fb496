/**
 * Holds the game's text as constants: story and help pages, per-level cutscene lines, credits and
 * menu labels. Nothing here is computed. Array entries have positions only, no keys, so inserting
 * or reordering one shifts every later index. Non-ASCII letters, such as the a-umlaut and the
 * ellipsis, are written as Unicode escapes, which keeps the source ASCII.
 */
public class Strings {

	/**
	 * Three pages: 0 is the backstory, 1 covers the screen layout and the three power-ups, and 2
	 * maps the number keys and D-pad to moves. Paragraph boundaries are marked by pairs of tildes,
	 * and the strings hold no newline characters.
	 */
	public static final String ruleString[] = {
		/* 0 */  "Three hundred years ago Vampires walked the earth, living in the shadows and darkness and preying on the innocent.~~" +
		"Many people lived in fear of Vampires and of their ruler, Count Dracula. He was killed many times but always rose again. " +
		"It seemed that Dracula truly was immortal.~~" +
		"Finally, Dr. Von J\u00e4ger hatched a plan. Dracula needed to be dismembered and his remains locked away in secret and remote locations. " +
		"If successful, Vampires will have truly been beaten.~~" +
		"So it happened and the Vampire nation was wiped out. However, one remained alive, Count Dracula's heir, his daughter Eve! " +
		"If she could retrieve all the parts of Dracula's body and bring them together, he could be reborn. " +
		"Only he had the power to rebuild the Vampire dynasty...",
		/* 1 */  "Screen Layout~~" +
		"~Top Left Corner - Health Meter. As Eve loses health the glass bulb will drain of blood. " +
		"It will fill up whenever she feeds.~~" +
		"Bottom Right Corner - Weapon Meter. Displays the number of stakes Eve has, or if she is able to bite an enemy.~~" +
		"Power Ups~~" +
		"Eve can collect these to temporarily transform or speed up.~~" +
		"Bat - Control the bat up, down, left or right using the standard directional controls.~~" +
		"Super Speed - Standard controls, but enemies will slow down.~~" +
		"Vapour - Standard controls. Makes Eve invisible to enemy characters.",
		/* 2 */  "4 / D-pad Left - Move Left.~~" +
		"6 / D-pad Right - Move Right.~~" +
		"2 / D-pad Up - Jump Up (Eve can be controlled in mid-jump using the left and right keys). " +
		"If Eve is standing by a ladder, press 2 to make her climb it.~~" +
		"8 / D-pad Down  - Climb down ladders.~~" +
		"(Extra Key Controls)~~" +
		"3 - Fast Jump. Eve will jump diagonally up and right.~~" +
		"5 / Fire - Attack. If Eve has stakes, pressing 5 will make her throw one of them. If Eve is within close range " +
		"of a Vampire hunter she will perform a biting attack and regain some energy."
	};

	/**
	 * Sixteen rows of cutscene lines. Rows 0 to 14 each hold one Level title for level row+1, but
	 * rows 3, 6, 9 and 12 place one line before that title. Row 15 has no title. Rows 2, 5, 8, 11
	 * and 14 follow the title with a dialogue exchange. Rows hold 2 to 6 entries, so code reading
	 * them cannot assume a fixed length or that the title is at index 0.
	 */
	public static final String[][] cutString = {
		
		/* 0 */  { "Level 1", "The first part of my father's remains are hidden down here somewhere, but I had better be careful it could be heavily guarded..." },
		/* 1 */  { "Level 2", "They're definitely hiding it here, why would all these vampire hunters be around?" },
		/* 2 */  { "Level 3", "So we finally meet.", "And you are?", "Joanna Von J\u00e4ger.", "Von J\u00e4ger!!!", "YES! And I will now finish what my grandfather set out to do and wipe the filth of your kind from the Earth. Forever!!!" },
		/* 3 */  { "You got lucky this time vampire!", "Level 4", "I'm sure I've been here before, killed here, fed here!" },
		/* 4 */  { "Level 5", "Damn! The sun is about to rise, and if I don't move fast they'll move the remains, I'll have to risk it." },
		/* 5 */  { "Level 6", "It appears you are stronger than I thought.", "I will drink your blood this time!", "NEVER!!", "I have killed many of your army and you shall follow them.", "DIE!!!" },
		/* 6 */  { "Damn you! I think I broke a nail!", "Level 7", "I sense of Dracula's remains are here, most likely in a cave somewhere up here." },
		/* 7 */  { "Level 8", "HSSSS sunrise again! How can this be taking so long?" },
		/* 8 */  { "Level 9", "You are indeed a mighty warrior to have made it this far without dying.", "Yes and you are getting weaker, hand over my fathers remains and I will kill you quickly.", "You will never get Dracula's remains!" },
		/* 9 */  { "hrmmph!", "Level 10", "I don't believe it, this Castle is, WAS my father's, the Von J\u00e4gers will pay for all eternity for this!" },
		/* 10 */  { "Level 11", "I still remember some of the hidden passages here, I'll get my father's body together quicker than they realise." },
		/* 11 */  { "Level 12", "HA Ha ha ha, you fool did you honestly think we didn't know about the hidden passages? We deliberately lead you here on purpose.", "I have defeated you 3 times, you are no match for the daughter of Count Dracula!", "Dracula was defeated by a Von J\u00e4ger, and so shall you!" },
		/* 12 */  { "you win again vampire, but there is no way you will find the last piece!", "Level 13", "Nearly done, I'm so tired but soon my father will be restored and darkness can reign supreme." },
		/* 13 */  { "Level 14", "Ha, they hid my father's heart in his own crypt! How fitting that his rebirth will take place here." },
		/* 14 */  { "Level 15", "Well I hoped you would make it this far.", "So you could finally kill me? HA!", "You may laugh, but I am going to destroy you.", "I'll make you suffer the worst fate. You'll become the first of our new Dynasty of vampires.", "NEVER!!! This ends NOW\u2026" },
		/* 15 */  { "No Nooooooooo.", "And now my Father will be Reborn and he will take you as his first!", "...", "I am REBORN!!!" }
		
	};

	/**
	 * Credits page using the same tilde markers, with a single tilde before the last line.
	 */
	public static final String creditString =
		"Design: Alex Morgan, Sam Carter~~" +
		"Code: Sam Carter.~~" +
		"Art: Alex Morgan, Jordan Blake.~~" +
		"Producer: Chris Lane.~~" +
		"Produced by Examplesoft.~" +
		"Software copyright 2003 Examplesoft Ltd.";

	
	/**
	 * Menu and dialog words.
	 */
	public static final String gameOverString = "game over!";
	public static final String vampireString = "vampire :";   
	public static final String bloodlineString = "bloodline";   
	public static final String playString = "play";	
	public static final String helpString = "help";
	public static final String optionsString = "options";
	public static final String exitGameString = "exit game";
	public static final String soundString = "sound";
	public static final String onString = "on";
	public static final String offString = "off";
	public static final String mainMenuString = "main menu";
	public static final String backString = "back";
	public static final String exitString = "exit";
	public static final String continueString = "Continue?";
	public static final String loadingString = "loading";
	public static final String creditsTitleString = "credits";
	public static final String storyString = "story";
	public static final String generalHelpString = "general help";
	public static final String playerControlsString = "player controls";
	public static final String resetGameString = "reset game";
}
