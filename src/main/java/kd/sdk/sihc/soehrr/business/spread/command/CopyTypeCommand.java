/*
 * Command copyType whose single argument is a list with one map per (sheet index, copy type) pair,
 * built with the keys "si" and "type" and kept in the input list's order.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;

/**
 * 复制粘贴格式：每项为 (工作表序号, 复制类型)
 */
public class CopyTypeCommand extends SpreadCommand {

    public CopyTypeCommand(List<Pair<Integer, Integer>> sheetIdxAndType) {
        super(sheetIdxAndType.stream().map(p -> MapInitHelper.ofMap("si", p.getLeft(), "type", p.getRight()))
            .collect(Collectors.toList()));
    }
}
