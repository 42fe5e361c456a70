package oracle.pgx.api.internal;

/**
 * The outcome of compiling an analysis: the compiled program and, when asked for verbose
 * output, the compiler's messages.
 */
public class CompilationResult {

  private CompiledProgramMetaData programMetaData;
  private String messages;

  private CompilationResult() {
  }

  public CompilationResult(CompiledProgramMetaData programMetaData, String messages) {
    this.programMetaData = programMetaData;
    this.messages = messages;
  }

  public CompiledProgramMetaData getProgramMetaData() {
    return programMetaData;
  }

  public String getMessages() {
    return messages;
  }
}
