/*
 * Test helper that loads a JSON job script from the scripts directory, runs it through Launcher
 * with all output captured as UTF-8, and splits that output into one text chunk per step.
 */
package kd.imc.sim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.stub.Launcher;

/** Runs a job script of scripts/ through the launcher, as the README's start command does. */
public final class JobScript {
    private JobScript() {
    }

    public static JSONObject load(String name) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("scripts", name)), StandardCharsets.UTF_8);
            // OrderedField keeps the script's keys in the order written in the file.
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            // A missing or unreadable script fails the test at once as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** What each step printed, one entry a step. */
    public static List<String> run(String name) {
        return run(load(name));
    }

    public static List<String> run(JSONObject script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new Launcher(new PrintStream(out, true, "UTF-8")).run(script);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Splits at header lines "== step N: ..." and drops them; output before the first header
        // lands in part 0 and is discarded, so "x\n== step 0: a\ny\n" yields ["y\n"], and index i
        // holds the text after the i-th header.
        String[] parts = new String(out.toByteArray(), StandardCharsets.UTF_8).split("(?m)^== step \\d+: .*\\n");
        return new ArrayList<>(Arrays.asList(parts).subList(1, parts.length));
    }
}
