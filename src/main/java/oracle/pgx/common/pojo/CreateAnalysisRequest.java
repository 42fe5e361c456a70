/*
 * Program text and compile switches as public fields with no logic; each boolean is false unless
 * the caller sets it.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.GmCompilerOptimization;

/**
 * Compiles a program.
 */
public class CreateAnalysisRequest extends UnsafeHttpMethodRequest {

  public String code;
  public boolean parallel;
  public List<GmCompilerOptimization> disabledOptimizations;
  public boolean verbose;
  public boolean overwrite;
}
