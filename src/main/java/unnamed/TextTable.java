/*
 * Constant string tables that screens read by index, such as names for the map slots, menu labels,
 * stat labels and result messages.
 */
package unnamed;

public final class TextTable {
   /**
    * Seven entries: slots 0 to 2 use indices 0 to 2 directly, while slot 3 uses indices 3 to 6 for
    * stages 1 to 4 through stage + 2.
    */
   public static final String[] hospitalNames = new String[]{"医仙谷", "镜医轩", "药王山", "卧云堂", "卧云堂", "卧云堂", "卧云堂"};
   public static final String[] doctorComments = new String[]{"大医精诚，您的医道修行之路还需努力……", "医术高明，您真不愧是妙手回春！"};
   public static final String[] systemMenuItems = new String[]{"系统菜单", "功能菜单", ""};
   public static final String[] gameMenuItems = new String[]{"开始游戏", "继续游戏", "游戏设置", "关于", "游戏帮助", "退出游戏", "当前状态", "保存游戏", "回到地图", "回主菜单"};
   public static final String[] assistItems = new String[]{"辅助用具", "进修医术", "申请评定"};
   public static final String[] taskItems = new String[]{"最终任务", "特殊任务", "接受", "不接受"};
   public static final String[] tableHeaders = new String[]{"出兰", "口碑", "银两", "数量", "单价", "总计", "姓名", "段位"};
   /**
    * MapScreen2 shows entry 12 as its message in mode 7, which is entered right after saving.
    */
   public static final String[] statLabels = new String[]{"所需口碑", "当前口碑", "口碑增加", "口碑减少", "所需费用", "扩建费用", "得到收入", "医治成功", "医治失败", "赔偿金额", "#键说明", "当前段位", "保存成功", "时间限制"};
   public static final String[] resultMessages = new String[]{"条件不足，评定失败！", "恭喜您评定成功！", "条件不足，不能进修！", "恭喜您进修成功！"};
   public static final String[] hintMessages = new String[]{"请按医疗器械相应键", "请按医疗手法相应键", "已掌握此医术", "已达最大数量"};
   public static final String[] hospitalNamesRepeat = new String[]{"卧云堂", "卧云堂", "卧云堂", "卧云堂"};
   public static final String[] slogans = new String[]{"悬壶济世", "造福一方", "华佗在世", "妙手回春"};
}
