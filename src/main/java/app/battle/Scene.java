package app.battle;

/**
 * The world map shown once a quest is accepted (TaskScreen adds it to world.scenes right after it
 * closes, with world.lastItem = the accepted quest): a MenuScreen showing the quest marks, with only
 * the confirm key. GameWorld's script step 11 feeds it as the MenuScreen (mode 4) while lastItem is
 * set; MenuScreen clears lastItem and closes on confirm.
 */
public final class Scene extends MenuScreen
{
  Scene(GameWorld world)
  {
    super(world);
    // Mode 4 is the mode script step 11 feeds while lastItem is set.
    mode = 4;
    page = 4;
  }
}
