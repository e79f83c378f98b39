// Stand-in for another application's message template constants.
package kd.sihc.soebs.common.constants;

public interface MsgTemplateConstants {
}
