package app.battle;
import org.junit.Test;
public class ProbeJobTest {
  static void log(GameHarness h, String s) {
    GameWorld w = h.world();
    String st = "stage " + w.stageId + " state " + h.state() + " eff " + w.effects.size() + " mode " + BaseScreen.mode + " pend " + Painter.pendingScreen
      + " dlg " + (DialogView.lines == null ? "-" : DialogView.getInstance(w).speakerName + ":" + String.join("/", DialogView.lines));
    if (w.player != null) st += " hero (" + w.player.state[0] + "," + w.player.state[1] + ") f" + w.player.state[9] + " hp " + w.player.vitals[0] + "/" + w.player.vitals[1] + " mp " + w.player.stats[4] + " gold " + w.player.gold + " lvl " + w.player.state[5] + " exp " + w.player.expHistory[0];
    for (int i = 0; i < w.actors.size(); i++) { BattleUnit u = (BattleUnit) w.actors.elementAt(i); st += " [" + u.state[13] + ":" + u.state[0] + "," + u.state[1] + " k" + (u.typeCode >> 4 & 63) + (u.vitals != null ? " hp" + u.vitals[0] : "") + " a" + u.state[10] + "]"; }
    st += " drops " + w.inputState.spawnPoints.size();
    System.out.println("PROBE " + s + ": " + st);
  }
  @Test public void probe() throws Exception {
    GameHarness h = GameHarness.newGame();
    log(h, "after newGame");
    h.walkTo(5, 5); h.walkTo(10, 5); log(h, "at gate");
    System.out.println("bump " + h.bump(GameHarness.RIGHT));
    for (int i = 0; i < 8; i++) { h.frames(5); log(h, "t" + i); if (DialogView.lines != null) h.press(-6); }
    h.readOn(5); log(h, "field");
    for (int k = 0; k < 5; k++) {
      BattleUnit m = h.nearestMonster(); if (m == null) break;
      System.out.println("fight " + h.fight(m, GameHarness.FIRE)); log(h, "killed");
      final BattleUnit mm = m;
      System.out.println("dead " + h.until(() -> mm.state[10] != 5 && mm.state[10] != 8, 100)); log(h, "after death");
      for (int d = 0; d < h.world().inputState.spawnPoints.size(); d++) { short[] v = (short[]) h.world().inputState.spawnPoints.elementAt(d); System.out.println("drop " + v[0] + " kind " + v[3] + " at " + v[1] + "," + v[2] + " n " + v[4]); }
    }
  }
}
