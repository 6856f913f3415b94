Bridge
Select a squirrel and press 2. At the next gap or cliff edge it builds a bridge across to the other side and turns back. The others can walk over it.
#1 one more bridge