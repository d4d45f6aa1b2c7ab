/*
 * A form that shows one of two fixed Chinese texts, chosen by the constructor flag: a game
 * description with key controls, or contact details. It has a single back command, and pressing it
 * returns the display to gameCanvas.
 */
package unnamed;

import Engine.GameCanvas;
import Engine.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener
{
    /**
     * The caller must assign both fields before the back command is used; commandAction reads them
     * both.
     */
    public Midlet midlet;
    public GameCanvas gameCanvas;
    private Command backCommand;
    
    public HelpForm(String param, boolean isAboutForm)
    {
        super(param);
        
        backCommand = new Command("返回", Command.BACK, 2);
        
        super.setCommandListener(this);
        super.addCommand(backCommand);
        
        // Only the text differs between the two forms; the back command is the same.
        if(isAboutForm)
            super.append((String)("游戏简介：\n"
                                + "    有缘人自有天应，杜远的诚心感动了上天，一日医神华佗下界，把平生所学尽数传授。于是杜远以卧云堂为医馆字号，开始了悬壶济世，妙手回春的医道修行。\n"
                                + "主菜单界面\n"
                                + "方向键上：菜单指令向上移动\n"
                                + "方向键下：菜单指令向下移动\n"
                                + "左侧软键（或五项导航键中间键）：确认选择\n"
                                + "右侧软键：取消/返回\n"
                                + "游戏中界面\n"
                                + "方向键:选择方向/调节物品购买数量\n"
                                + "1-9数字键：选择病床/治疗方式/辅助道具\n"
                                + "五项导航键中间键确认选择\n"
                                + "左侧软键进入系统菜单\n"
                                + "右侧软键取消/返回\n"));
        else
            super.append("运营商: 示例游戏运营中心\n"
                       + "客服邮箱: service@operator.example\n"
                       + "电话: 000-00000000\n"
                       + "传真: 000-00000001");
    }
    
    /**
     * Other commands are ignored.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == backCommand)
            Display.getDisplay(midlet).setCurrent(gameCanvas);
    }
}
