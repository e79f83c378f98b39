/*
 * Inherits all of its per-entry setting behaviour from RptConfService and is appended by
 * RptTplService to the services copied and deleted with templates.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import kd.sihc.soehrr.business.domain.cache.RptConfService;

/**
 * 表样中使用的报表变量（soehrr_rpttplvar：varnumber 为变量编码）
 */
public class RptTplVarService extends RptConfService {

    private static final RptTplVarService INSTANCE = new RptTplVarService();

    public RptTplVarService() {
        super("soehrr_rpttplvar");
    }

    public static RptTplVarService getInstance() {
        return INSTANCE;
    }
}
