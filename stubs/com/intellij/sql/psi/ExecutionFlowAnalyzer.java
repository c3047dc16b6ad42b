// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.ThreeState;

public interface ExecutionFlowAnalyzer<E extends PsiElement> {
  Flow analyze(E element);

  boolean isAcceptable(PsiElement element);

  Flow UnknownFlow = new SimpleFlow(ThreeState.UNSURE) {
    @Override
    public <T> T transform(FlowTransformer<T> transformer) {
      return transformer.unknown();
    }
  };

  interface Flow {
    ThreeState isPure();

    <T> T transform(FlowTransformer<T> transformer);
  }

  abstract class SimpleFlow implements Flow {
    private final ThreeState myPure;

    protected SimpleFlow(ThreeState pure) {
      myPure = pure;
    }

    @Override
    public ThreeState isPure() {
      return myPure;
    }
  }

  interface FlowTransformer<T> {
    T dml();

    T ddl();

    T common();

    T routine();

    T unknown();
  }
}
