package unnamed;

/**
 * Index fields start at -1, and level, stage and count start at 0.
 */
public final class PlayerStats
{
    public int index = -1;
    public int level = 0;            // プレイヤーレベル
    public int stage;                // ゲーム進行ステージ
    public int targetIndex = -1;
    public int slotIndex = -1;       // 装備スロット
    public String name = "";         // キャラクター名
    public int itemIndex = -1;       // 装備インデックス
    public int count;

    public PlayerStats() {
        this.name = "";
        this.stage = 0;
    }
}
